/*
 * List adapter for chat summaries. Each row shows the contact name in upper case, a line
 * describing what the chat is about, and an icon showing whether new messages are waiting. For
 * event chats that line is the event name looked up in local storage. For aid-request chats it is
 * the category and subcategory names of the request.
 */
package de.tornevan.beto.gui.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.model.aid.AidRequestInfo;
import de.tornevan.beto.model.category.Categories;
import de.tornevan.beto.model.category.Category;
import de.tornevan.beto.model.category.SubCategory;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.event.EventInfo;

import java.util.List;

public class ChatArrayAdapter extends ArrayAdapter<Chat> {

    private final List<Chat> chats;

    public ChatArrayAdapter(Context context, List<Chat> chats) {
        // The layout and text view id tell ArrayAdapter where to put each item's toString text;
        // initAdditionalChatInfo overwrites that text afterwards.
        super(context, R.layout.list_item_chat, R.id.chat_request_text, chats);
        this.chats = chats;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // super.getView inflates or recycles the row, so every field below is set again on each
        // call.
        View itemView = super.getView(position, convertView, parent);

        Chat chat = chats.get(position);

        initContactName(itemView, chat);
        initAdditionalChatInfo(itemView, chat);
        initNewMessages(itemView, chat);

        return itemView;
    }

    private void initContactName(View itemView, Chat chat) {
        TextView contactTextView = (TextView) itemView.findViewById(R.id.chat_contact);
        contactTextView.setText(chat.getChatHistory().getContactName().toUpperCase());
    }

    private void initAdditionalChatInfo(View itemView, Chat chat) {
        TextView requestTextView = (TextView) itemView.findViewById(R.id.chat_request_text);

        String text;

        if (chat.isEventChat()) {
            EventInfo event = StorageHelper.getEvent(getContext(), chat.getEventChat().getEventId());

            // A missing stored event leaves the line blank and logs a warning instead of failing
            // the row.
            if (event == null || event.getEvent() == null) {
                text = "";
                Log.w("ChatArrayAdapter", "Event null! this must be fixed.");
            } else {
                text = event.getEvent().getEventName();
            }
        } else {
            text = getRequestText(chat.getAidRequest());
        }

        requestTextView.setText(text);
    }

    private void initNewMessages(View itemView, Chat chat) {
        ImageView chatImage = (ImageView) itemView.findViewById(R.id.chat_request_messages);

        // Any positive count of new messages shows the filled icon; zero shows the empty one.
        if (chat.getChatHistory().getNewMessages() > 0) {
            chatImage.setImageResource(R.drawable.ic_chat_filled);
        } else {
            chatImage.setImageResource(R.drawable.ic_chat_empty);
        }
    }

    @NonNull
    private String getRequestText(AidRequestInfo aidRequestInfo) {
        // The subcategory is resolved from the request, then its parent category from the
        // subcategory. Both names are joined with the two_string_connector format, category first.
        SubCategory subCategory = Categories.getMatchingSubCategory(getContext(), aidRequestInfo.getSubCategoryId());
        Category category = Categories.getMatchingCategory(getContext(), subCategory.getCategoryId());

        return getContext().getString(R.string.two_string_connector, category.getName(), subCategory.getName());
    }

}

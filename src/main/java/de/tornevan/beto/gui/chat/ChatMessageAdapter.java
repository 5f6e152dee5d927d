/*
 * Renders a conversation as chat bubbles. Messages from the user sit at the end side with the
 * outgoing background and a delivery icon; messages from the contact sit at the start side with
 * the incoming background and no icon. getView recycles rows through a ViewHolder kept in the view
 * tag. On every call it then sets alignment, text, send time and status icon, because a recycled
 * row may still carry the other side's layout. The message list is held by reference, shared with
 * the caller.
 */
package de.tornevan.beto.gui.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.model.chat.ChatMessage;
import de.tornevan.beto.model.chat.MessageStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {

    Context context;
    List<ChatMessage> messageList;

    public ChatMessageAdapter(Activity context, List<ChatMessage> list) {
        this.context = context;
        messageList = list;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list view shows no rows instead of failing.
        return (messageList != null) ? messageList.size() : 0;
    }

    @Override
    public ChatMessage getItem(int position) {
        return (messageList != null) ? messageList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id; it carries no message identity.
        return position;
    }

    /**
     * Appends to the shared list without notifying observers, so the caller triggers
     * notifyDataSetChanged for the new row to appear.
     */
    public void add(ChatMessage message) {
        messageList.add(message);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChatMessage chatMessage = getItem(position);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        // A new row is inflated and its child views are cached in a ViewHolder stored as the tag.
        // A recycled row reuses that holder and skips the lookups.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.list_item_chat_message, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        boolean myMsg = chatMessage.isFromMe();

        setAlignment(holder, myMsg);

        holder.txtMessage.setText(chatMessage.getContent());

        // Shows day and month with hours and minutes and no year: a message sent at 14:07 on 5
        // March shows as 05.03 14:07.
        DateFormat df = new SimpleDateFormat("dd.MM HH:mm");
        String date = df.format(chatMessage.getSendTime());
        holder.txtInfo.setText(date);

        initMessageSentImage(holder, chatMessage);

        return convertView;
    }

    private void initMessageSentImage(ViewHolder holder, ChatMessage chatMessage) {
        // Only own messages show a status icon: SENT gives a filled circle, PENDING an empty
        // circle, and any other status the failed icon. The view is hidden for received messages
        // and made visible again for own ones, since a row may be recycled from the other kind.
        if (!chatMessage.isFromMe()) {
            holder.receivedImage.setVisibility(View.GONE);
        } else {
            holder.receivedImage.setVisibility(View.VISIBLE);

            if (chatMessage.getStatus() == MessageStatus.SENT) {
                holder.receivedImage.setImageResource(R.drawable.ic_circle_filled);
            } else if (chatMessage.getStatus() == MessageStatus.PENDING) {
                holder.receivedImage.setImageResource(R.drawable.ic_circle_empty);
            } else {
                holder.receivedImage.setImageResource(R.drawable.ic_message_failed);
            }
        }
    }

    /**
     * Each branch sets every property the other one changes, so a row recycled from the other side
     * is fully switched: background, bubble and content alignment, text padding and the gravity of
     * the time line.
     */
    private void setAlignment(ViewHolder holder, boolean isMe) {
        if (!isMe) {
            holder.contentWithBG.setBackgroundResource(R.drawable.in_message_bg);

            RelativeLayout.LayoutParams contentWithBGParams = (RelativeLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            setParamsStart(contentWithBGParams);

            holder.contentWithBG.setLayoutParams(contentWithBGParams);

            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            setParamsStart(contentParams);

            holder.content.setLayoutParams(contentParams);

            setTextPaddingZero(holder.txtMessage);

            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();

            linearParams.gravity = Gravity.START;
            holder.txtInfo.setLayoutParams(linearParams);

        } else {
            holder.contentWithBG.setBackgroundResource(R.drawable.out_message_bg);

            RelativeLayout.LayoutParams contentWithBGParams = (RelativeLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            setParamsEnd(contentWithBGParams);

            holder.contentWithBG.setLayoutParams(contentWithBGParams);

            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            setParamsEnd(contentParams);

            holder.content.setLayoutParams(contentParams);

            setTextPadding(holder.txtMessage);

            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();

            linearParams.gravity = Gravity.END;

            holder.txtInfo.setLayoutParams(linearParams);
        }
    }

    /**
     * Reserves 28 pixels at the end of own message text. Relative padding is used from API 17 on
     * so the gap follows right-to-left layouts, with plain right padding before that.
     */
    private void setTextPadding(TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setPaddingRelative(0, 0, 28, 0);
        } else {
            textView.setPadding(0, 0, 28, 0);
        }
    }

    /**
     * Clears any end padding that setTextPadding left on a recycled row.
     */
    private void setTextPaddingZero(TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setPaddingRelative(0, 0, 0, 0);
        } else {
            textView.setPadding(0, 0, 0, 0);
        }
    }

    private void setParamsStart(RelativeLayout.LayoutParams relativeParams) {
        // The opposite rule is removed first with the value 0; otherwise a recycled row could hold
        // both left and right alignment.
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Start and end rules exist only from API 17 on. They are set as well so the side flips
        // under right-to-left layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        }
    }

    /**
     * Mirror of setParamsStart, aligning to the right and end edges instead.
     */
    private void setParamsEnd(RelativeLayout.LayoutParams relativeParams) {
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
    }

    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        holder.content = (LinearLayout) v.findViewById(R.id.chat_content);
        holder.contentWithBG = (RelativeLayout) v.findViewById(R.id.contentWithBackground);
        holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);
        holder.receivedImage = (ImageView) v.findViewById(R.id.chat_image_sent);
        return holder;
    }

    /**
     * Caches the row's child views so getView does not search the layout on each call.
     */
    private static class ViewHolder {
        public LinearLayout content;
        public RelativeLayout contentWithBG;
        public TextView txtMessage;
        public TextView txtInfo;
        public ImageView receivedImage;
    }
}

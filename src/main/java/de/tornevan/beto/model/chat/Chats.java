/*
 * Scans the list in order and returns the first chat whose id and kind both match, or null when
 * none matches.
 */
package de.tornevan.beto.model.chat;

import java.util.List;

public class Chats {
    public static Chat getChatById(List<Chat> chats, int chatId, boolean eventChat) {
        for(Chat chat : chats) {
            if(chat.getId() == chatId && chat.isEventChat() == eventChat)
                return chat;
        }

        return null;
    }
}

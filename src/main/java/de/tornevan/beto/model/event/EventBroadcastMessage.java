package de.tornevan.beto.model.event;

import de.tornevan.beto.model.Language;

/**
 * A message an organisation sends to the participants of its event that the type selects.
 */
public class EventBroadcastMessage {

    private String content;
    private EventBroadcastType type;
    private Language language;

    /**
     * No field has a getter, so only reflection, such as JSON serialization, reads them.
     */
    public EventBroadcastMessage(String content, EventBroadcastType type, Language language) {
        this.content = content;
        this.type = type;
        this.language = language;
    }
}

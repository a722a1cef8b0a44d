package app.guitar.common.util;

/**
 * Posted on the default EventBus when the user's score has changed.
 */
public class ScoreChangedEvent {
}

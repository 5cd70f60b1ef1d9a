package activity.talk.base;

/**
 * A row of a friend search result (only named as a type).
 */
public class User2Friends {
}

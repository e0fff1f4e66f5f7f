package hk.timer;

/**
 * Timer of the diary editor (AddNewActivity keeps one in a field). No member of it is used.
 */
public class TimeTracker {
}

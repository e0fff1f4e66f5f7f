package hk.welrolor;

/**
 * type identifies the event; data and extra are optional and stay null unless set.
 */
public class EventMessage {
    public Enum type;
    public Object data;
    public Object extra;

    public EventMessage(Enum type) {
        super();
        this.type = type;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** For switching over the app's events; type is always an EventType there. */
    public EventType getType() {
        return (EventType) type;
    }

    public Object getData() {
        return data;
    }

    public EventMessage(Enum type, Object extra) {
        super();
        this.type = type;
        this.extra = extra;
    }
}

package spec;

/**
 * One option of a goods spec group (e.g. one colour): its code and name, and the two flags the
 * spec dialog sets while the user picks.
 */
public class SpecChoice {
    public boolean enabled;
    public boolean selected;
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

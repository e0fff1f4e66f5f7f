package spec;

import java.util.List;

/**
 * A goods spec group (e.g. "colour") with its choices, from one entry of "specs".
 */
public class SpecGroup {
    private String code;
    private String name;
    private List<SpecChoice> choices;

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SpecChoice> getChoices() {
        return choices;
    }

    public void setChoices(List<SpecChoice> choices) {
        this.choices = choices;
    }
}

package de.tornevan.beto.model;

import java.io.Serializable;

/**
 * A language given by its code, e.g. "de"; equal and hashed by the code alone.
 */
public class Language implements Serializable {

    private String code;

    public Language(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass never equals a plain Language.
        if (o == null || getClass() != o.getClass()) return false;

        Language language = (Language) o;

        // Two languages with null codes are equal; hashCode gives both 0 to match.
        return code != null ? code.equals(language.code) : language.code == null;
    }

    @Override
    public int hashCode() {
        return code != null ? code.hashCode() : 0;
    }
}

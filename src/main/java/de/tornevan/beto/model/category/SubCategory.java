/*
 * A category node that also records its parent's id, with equality and hashing based on the id
 * alone.
 */
package de.tornevan.beto.model.category;

import java.io.Serializable;

public class SubCategory extends Category implements Serializable {
    /**
     * The parent may be a top-level category or another subcategory, for example 17's parent is
     * 16.
     */
    private int categoryId;

    public SubCategory(int id, int categoryId, String name) {
        super(id, name);
        this.categoryId = categoryId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a SubCategory never equals a plain Category, even with the
        // same id.
        if (o == null || getClass() != o.getClass()) return false;

        SubCategory that = (SubCategory) o;

        // Name and categoryId are ignored, so two nodes with the same id but different parents are
        // equal.
        if (getId() != that.getId()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the id alone, as equals compares only the id.
        return getId();
    }
}

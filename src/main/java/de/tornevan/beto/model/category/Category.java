package de.tornevan.beto.model.category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the category tree with its children; a node without children is a leaf.
 */
public class Category implements Serializable {

    private int id;
    private String name;
    /**
     * Never null, so a category without children is simply a leaf.
     */
    private List<SubCategory> subCategories = new ArrayList<>();

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SubCategory> getSubCategories() {
        // The live list: changes made through it change this category.
        return subCategories;
    }

    public void addSubCategory(SubCategory subCategory) {
        subCategories.add(subCategory);
    }

    public boolean hasSubCategories() {
        return !subCategories.isEmpty();
    }

    @Override
    public String toString() {
        // List adapters show the localized name.
        return name;
    }
}

/*
 * Builds a fixed tree of categories and nested subcategories, each with a hard-coded numeric id
 * and a localized name read through the Context, and looks nodes up by id. getCategories chooses
 * which top-level branches a user type gets, and the private add helpers attach children so that
 * every SubCategory stores its parent's id. The lookup methods rebuild the refugee tree, which
 * holds all four top-level categories (ids 1 to 4), and search it depth-first. Every public call
 * builds a fresh tree, so no state is shared between calls and no call order is needed.
 */
package de.tornevan.beto.model.category;

import android.content.Context;

import de.tornevan.beto.R;
import de.tornevan.beto.model.user.UserType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Categories implements Serializable {

    /**
     * Returns a newly built list for each call: organisation gets ids 3 and 4, volunteer gets 1, 2
     * and 3, and refugee gets 1 to 4, in that order.
     */
    public static List<Category> getCategories(Context context, UserType userType) {
        final List<Category> categories;
        // A null userType makes the enum switch throw NullPointerException; the default branch is
        // reached only by an enum constant not listed here.
        switch (userType) {
            case REFUGEE:
                categories = getRefugeeCategories(context);
                break;
            case VOLUNTEER:
                categories = getVolunteerCategories(context);
                break;
            case ORGANISATION:
                categories = getOrganisationCategories(context);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return categories;
    }

    private static List<Category> getOrganisationCategories(Context context) {
        List<Category> categories = new ArrayList<>();
        addExpertiseCategory(context, categories);
        addThingsCategory(context, categories);
        return categories;
    }

    private static List<Category> getRefugeeCategories(Context context) {
        // The order of the add calls sets the order of the top-level entries and also the order in
        // which the id lookups search them.
        List<Category> categories = new ArrayList<>();
        addAssistanceCategory(context, categories);
        addLeisureCategory(context, categories);
        addExpertiseCategory(context, categories);
        addThingsCategory(context, categories);
        return categories;
    }

    private static List<Category> getVolunteerCategories(Context context) {
        List<Category> categories = new ArrayList<>();
        addAssistanceCategory(context, categories);
        addLeisureCategory(context, categories);
        addExpertiseCategory(context, categories);
        return categories;
    }

    private static void addAssistanceCategory(Context context, List<Category> categories) {
        // The category is added to the list before its children are attached; this works because
        // later calls mutate the same object.
        Category assistanceCategory = new Category(1, context.getString(R.string.cat_assistance));
        categories.add(assistanceCategory);
        addSubCategory(context, 5, R.string.subcat_ass_appointment, assistanceCategory);
        addSubCategory(context, 6, R.string.subcat_ass_babysit, assistanceCategory);
        addSubCategory(context, 7, R.string.subcat_ass_show, assistanceCategory);
        addSubCategory(context, 71, R.string.subcat_ass_shuttle, assistanceCategory);
    }

    private static void addLeisureCategory(Context context, List<Category> categories) {
        Category leisureCategory = new Category(2, context.getString(R.string.cat_leisure));
        categories.add(leisureCategory);
        // Sport (8) and music (15) come first among leisure's children, followed by 27, 28, 29 and
        // 72.
        addSportSubcategories(context, leisureCategory);
        addMusicSubcategories(context, leisureCategory);
        addSubCategory(context, 27, R.string.subcat_lei_cooking, leisureCategory);
        addSubCategory(context, 28, R.string.subcat_lei_party, leisureCategory);
        addSubCategory(context, 29, R.string.subcat_lei_trips, leisureCategory);
        addSubCategory(context, 72, R.string.subcat_other, leisureCategory);
    }

    private static void addSportSubcategories(Context context, Category leisureCategory) {
        // This is the same as calling the addSubCategory helper: the parent id comes from
        // leisureCategory.getId(), which is 2 here.
        SubCategory sportCategory = new SubCategory(8, leisureCategory.getId(), context.getString(R.string.subcat_lei_sport));
        leisureCategory.addSubCategory(sportCategory);
        addSubCategory(context, 9, R.string.subcat_lei_sport_football, sportCategory);
        addSubCategory(context, 10, R.string.subcat_lei_sport_gym, sportCategory);
        addSubCategory(context, 11, R.string.subcat_lei_sport_running, sportCategory);
        addSubCategory(context, 12, R.string.subcat_lei_sport_tennis, sportCategory);
        addSubCategory(context, 13, R.string.subcat_lei_sport_volleyball, sportCategory);
        addSubCategory(context, 14, R.string.subcat_lei_sport_dancing, sportCategory);
        // The subcat_other label is reused for ids 72, 73 and 74 under different parents, so only
        // the id tells them apart.
        addSubCategory(context, 74, R.string.subcat_other, sportCategory);
    }

    private static void addMusicSubcategories(Context context, Category leisureCategory) {
        SubCategory musicCategory = new SubCategory(15, leisureCategory.getId(), context.getString(R.string.subcat_lei_music));
        leisureCategory.addSubCategory(musicCategory);
        // Music is three levels deep: 15 holds 16 and 23 to 26, and 16 holds 17 to 22 plus 73.
        SubCategory musicLessonsCategory = new SubCategory(16, musicCategory.getId(), context.getString(R.string.subcat_lei_mus_lessons));
        musicCategory.addSubCategory(musicLessonsCategory);
        addSubCategory(context, 17, R.string.subcat_lei_mus_les_guitar, musicLessonsCategory);
        addSubCategory(context, 18, R.string.subcat_lei_mus_les_piano, musicLessonsCategory);
        addSubCategory(context, 19, R.string.subcat_lei_mus_les_singing, musicLessonsCategory);
        addSubCategory(context, 20, R.string.subcat_lei_mus_les_violin, musicLessonsCategory);
        addSubCategory(context, 21, R.string.subcat_lei_mus_les_flute, musicLessonsCategory);
        addSubCategory(context, 22, R.string.subcat_lei_mus_les_drums, musicLessonsCategory);
        addSubCategory(context, 73, R.string.subcat_other, musicLessonsCategory);
        addSubCategory(context, 23, R.string.subcat_lei_mus_band, musicCategory);
        addSubCategory(context, 24, R.string.subcat_lei_mus_choir, musicCategory);
        addSubCategory(context, 25, R.string.subcat_lei_mus_orchestra, musicCategory);
        addSubCategory(context, 26, R.string.subcat_lei_mus_jam, musicCategory);
    }

    private static void addExpertiseCategory(Context context, List<Category> categories) {
        Category expertiseCategory = new Category(3, context.getString(R.string.cat_expertise));
        categories.add(expertiseCategory);
        addSubCategory(context, 30, R.string.subcat_exp_german, expertiseCategory);
        addSubCategory(context, 31, R.string.subcat_exp_tutoring, expertiseCategory);
        addSubCategory(context, 32, R.string.subcat_exp_administration, expertiseCategory);
        addSubCategory(context, 33, R.string.subcat_exp_job, expertiseCategory);
        addTranslationSubcategories(context, expertiseCategory);
    }

    private static void addTranslationSubcategories(Context context, Category expertiseCategory) {
        // Translations (65) becomes the last child of expertise (3), after 30 to 33.
        SubCategory translationCategory = new SubCategory(65, expertiseCategory.getId(), context.getString(R.string.subcat_exp_translations));
        expertiseCategory.addSubCategory(translationCategory);
        addSubCategory(context, 66, R.string.subcat_exp_trans_de_eng, translationCategory);
        addSubCategory(context, 67, R.string.subcat_exp_trans_de_ar, translationCategory);
        addSubCategory(context, 68, R.string.subcat_exp_trans_de_fa, translationCategory);
        addSubCategory(context, 69, R.string.subcat_exp_trans_eng_ar, translationCategory);
        addSubCategory(context, 70, R.string.subcat_exp_trans_eng_fa, translationCategory);
    }

    private static void addThingsCategory(Context context, List<Category> categories) {
        Category thingsCategory = new Category(4, context.getString(R.string.cat_things));
        categories.add(thingsCategory);
        // Clothes (34) is added before kids stuff (49), so a depth-first id search reaches the
        // clothes subtree first.
        addClothesSubcategories(context, thingsCategory);
        addKidsStuffSubcategories(context, thingsCategory);
        addHouseholdSubcategories(context, thingsCategory);
    }

    private static void addClothesSubcategories(Context context, Category thingsCategory) {
        SubCategory clothesCategory = new SubCategory(34, thingsCategory.getId(), context.getString(R.string.subcat_thi_clothes));
        thingsCategory.addSubCategory(clothesCategory);
        SubCategory menCategory = new SubCategory(35, clothesCategory.getId(), context.getString(R.string.subcat_thi_clo_men));
        clothesCategory.addSubCategory(menCategory);
        addSubCategory(context, 36, R.string.subcat_thi_clo_pullover, menCategory);
        addSubCategory(context, 37, R.string.subcat_thi_clo_jacket, menCategory);
        addSubCategory(context, 38, R.string.subcat_thi_clo_shirt, menCategory);
        addSubCategory(context, 39, R.string.subcat_thi_clo_shoes, menCategory);
        addSubCategory(context, 40, R.string.subcat_thi_clo_trousers, menCategory);
        SubCategory womenCategory = new SubCategory(41, clothesCategory.getId(), context.getString(R.string.subcat_thi_clo_women));
        clothesCategory.addSubCategory(womenCategory);
        // Women's items reuse the men's string resources, so pullover is both 36 and 42 and
        // differs only in id and parent.
        addSubCategory(context, 42, R.string.subcat_thi_clo_pullover, womenCategory);
        addSubCategory(context, 43, R.string.subcat_thi_clo_jacket, womenCategory);
        addSubCategory(context, 44, R.string.subcat_thi_clo_shirt, womenCategory);
        addSubCategory(context, 45, R.string.subcat_thi_clo_shoes, womenCategory);
        addSubCategory(context, 46, R.string.subcat_thi_clo_trousers, womenCategory);
        addSubCategory(context, 47, R.string.subcat_thi_clo_skirt, womenCategory);
        // The helper returns the new node so it can be used as a parent; 48 gets 51, 52 and 53 as
        // children.
        SubCategory kidsCategory = addSubCategory(context, 48, R.string.subcat_thi_clo_kids, clothesCategory);
        addSubCategory(context, 51, R.string.subcat_thi_kids_clo_boy, kidsCategory);
        addSubCategory(context, 52, R.string.subcat_thi_kids_clo_girl, kidsCategory);
        addSubCategory(context, 53, R.string.subcat_thi_kids_clo_baby, kidsCategory);
    }

    private static void addKidsStuffSubcategories(Context context, Category thingsCategory) {
        SubCategory kidsCategory = new SubCategory(49, thingsCategory.getId(), context.getString(R.string.subcat_thi_kids));
        thingsCategory.addSubCategory(kidsCategory);
        SubCategory kidsClothesCategory = new SubCategory(50, kidsCategory.getId(), context.getString(R.string.subcat_thi_kids_clothes));
        kidsCategory.addSubCategory(kidsClothesCategory);
        // Ids 51, 52 and 53 also exist under 48. Tracing a lookup of 51, the search goes through
        // 1, 2 and 3, then 4, then 34, 35 and 41, and stops at the child of 48. The copies under
        // 50 are therefore never returned by id.
        addSubCategory(context, 51, R.string.subcat_thi_kids_clo_boy, kidsClothesCategory);
        addSubCategory(context, 52, R.string.subcat_thi_kids_clo_girl, kidsClothesCategory);
        addSubCategory(context, 53, R.string.subcat_thi_kids_clo_baby, kidsClothesCategory);
        SubCategory kidsToysCategory = new SubCategory(54, kidsCategory.getId(), context.getString(R.string.subcat_thi_kids_toys));
        kidsCategory.addSubCategory(kidsToysCategory);
        addSubCategory(context, 55, R.string.subcat_thi_kids_toys_0, kidsToysCategory);
        addSubCategory(context, 56, R.string.subcat_thi_kids_toys_4, kidsToysCategory);
        addSubCategory(context, 57, R.string.subcat_thi_kids_toys_7, kidsToysCategory);
        addSubCategory(context, 58, R.string.subcat_thi_kids_carriages, kidsCategory);
        addSubCategory(context, 59, R.string.subcat_thi_kids_furniture, kidsCategory);
        addSubCategory(context, 60, R.string.subcat_thi_kids_school, kidsCategory);
    }

    private static void addHouseholdSubcategories(Context context, Category thingsCategory) {
        SubCategory householdCategory = new SubCategory(61, thingsCategory.getId(), context.getString(R.string.subcat_thi_household));
        thingsCategory.addSubCategory(householdCategory);
        addSubCategory(context, 62, R.string.subcat_thi_hou_kitchen, householdCategory);
        addSubCategory(context, 63, R.string.subcat_thi_hou_electronics, householdCategory);
        addSubCategory(context, 64, R.string.subcat_thi_hou_furniture, householdCategory);
    }

    /**
     * Creates the node with the parent's id, attaches it and returns it so callers can hang
     * further children on it.
     */
    private static SubCategory addSubCategory(Context context, int id, int stringRessource, Category category) {
        SubCategory subCategory = new SubCategory(id, category.getId(), context.getString(stringRessource));
        category.addSubCategory(subCategory);
        return subCategory;
    }

    /**
     * Works for top-level and nested ids alike, for example 15 gives 16, 23, 24, 25 and 26. An
     * unknown id throws IllegalArgumentException instead of returning null.
     */
    public static List<SubCategory> getSubCategoriesByCategory(Context context, int categoryId) {
        Category category = getMatchingCategory(context, categoryId);
        return category.getSubCategories();
    }

    /**
     * Checks only the four top-level ids first, then falls through to the subcategory search. It
     * never returns null, because that search throws when nothing matches.
     */
    public static Category getMatchingCategory(Context context, int categoryId) {
        List<Category> categories = getRefugeeCategories(context);

        for(Category category : categories)
            if (categoryId == category.getId())
                return category;

        // The SubCategory found here is returned typed as Category, which is allowed because
        // SubCategory extends it.
        return getMatchingSubCategory(context, categoryId);
    }

    /**
     * Searches only below the top level: for id 3 no child in any subtree matches, so this throws
     * even though 3 is a valid category.
     */
    public static SubCategory getMatchingSubCategory(Context context, int categoryId) {
        List<Category> categories = getRefugeeCategories(context);

        for(Category category : categories) {
            // Each top-level subtree is searched fully in list order before the next one is tried.
            SubCategory subCategory = getMatchingSubCategory(category.getSubCategories(), categoryId);
            if (subCategory != null)
                return subCategory;
        }

        throw new IllegalArgumentException("No matching subcategory with id " + categoryId + " found");
    }

    /**
     * Depth-first pre-order search: a node is tested before its descendants, and siblings are
     * tested in insertion order. It returns null for an empty list or when there is no match, and
     * the public overload turns that null into an exception.
     */
    private static SubCategory getMatchingSubCategory(List<SubCategory> categories, int categoryId) {
        for(SubCategory cat : categories) {
            if (cat.getId() == categoryId)
                return cat;
            SubCategory subCat = getMatchingSubCategory(cat.getSubCategories(), categoryId);
            if (subCat != null)
                return subCat;
        }
        return null;
    }
}

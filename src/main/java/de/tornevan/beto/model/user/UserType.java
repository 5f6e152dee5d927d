/*
 * The three kinds of user: refugee, volunteer or organisation.
 */
package de.tornevan.beto.model.user;

public enum UserType {
    REFUGEE,
    VOLUNTEER,
    ORGANISATION
}

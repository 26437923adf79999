/*
 * An immutable holder for the buyer's first name, last name, telephone and mail. All four are set
 * once in the constructor, stored exactly as given and read back through getters.
 */
package com.brarivel.vivaticket.webservice.tickets;

/**
 * Dati dell'acquirente
 *
 */
public class UserInfo {

    private final String firstName;

    private final String lastName;

    private final String telephone;

    private final String mail;

    /**
     * Nothing here checks the values, so null or empty arguments are kept as they are.
     */
    public UserInfo(String firstName, String lastName, String telephone, String mail) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.telephone = telephone;
        this.mail = mail;
    }

    /**
     * @return Il nome
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @return Il cognome
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @return Il numero di telefono
     */
    public String getTelephone() {
        return telephone;
    }

    /**
     * @return L'indirizzo email
     */
    public String getMail() {
        return mail;
    }
}

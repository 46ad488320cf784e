/*
 * Carries the user's id, name, email and phone as given to the constructor; no method changes them
 * afterwards, and the name, email and phone are read back through getters.
 */
package com.drarevan.golgift.model;

/**
 * Profile of the logged-in user.
 */
public class UserData {
    private int id;
    private String name;
    private String email;
    private String phone;

    public UserData(int id, String name, String email, String phone) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}

/*
 * Holds the account details from a login: name, email and token.
 */
package com.evlalor.o_pitdev.data_structures.login;

public class data {
    public String name;
    public String email;
    public String token;
}

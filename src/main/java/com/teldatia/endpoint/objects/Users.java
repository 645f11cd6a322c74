/*
 * Typed list of User objects; all behaviour comes from ArrayList.
 */
package com.teldatia.endpoint.objects;

import java.util.ArrayList;

public class Users extends ArrayList<User> {

}

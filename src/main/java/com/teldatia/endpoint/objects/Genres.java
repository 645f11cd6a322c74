/*
 * Typed list of Genre objects; all behaviour comes from ArrayList.
 */
package com.teldatia.endpoint.objects;

import java.util.ArrayList;

public class Genres extends ArrayList<Genre> {

}

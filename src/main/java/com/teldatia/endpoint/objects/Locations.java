/*
 * Typed list of Location objects; all behaviour comes from ArrayList.
 */
package com.teldatia.endpoint.objects;

import java.util.ArrayList;

public class Locations extends ArrayList<Location> {

}

/*
 * Typed list of Event objects; all behaviour comes from ArrayList.
 */
package com.teldatia.endpoint.objects;

import java.util.ArrayList;

public class Events extends ArrayList<Event> {

}

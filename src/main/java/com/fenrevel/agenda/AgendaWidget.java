/*
 * Makes the plus build's Application into the free one, and adds string lookup by resource id.
 */
package com.fenrevel.agenda;

/**
 * The free build's Application: crash reporting comes from the plus build's Application, and
 * localize gives the text of one of the app's string resources.
 */
public class AgendaWidget extends com.fenrevel.agenda.plus.AgendaWidget {

    public String localize(int resourceId) {
        return getString(resourceId);
    }
}

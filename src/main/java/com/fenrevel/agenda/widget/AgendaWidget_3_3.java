package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 3 columns by 3 rows.
 */
public class AgendaWidget_3_3 extends AbstractAgendaWidget {
}

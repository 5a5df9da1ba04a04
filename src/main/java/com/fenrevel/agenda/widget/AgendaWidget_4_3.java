package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 4 columns by 3 rows.
 */
public class AgendaWidget_4_3 extends AbstractAgendaWidget {
}

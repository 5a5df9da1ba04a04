package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 4 columns by 2 rows.
 */
public class AgendaWidget_4_2 extends AbstractAgendaWidget {
}

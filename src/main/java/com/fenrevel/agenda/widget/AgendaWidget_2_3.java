package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 2 columns by 3 rows.
 */
public class AgendaWidget_2_3 extends AbstractAgendaWidget {
}

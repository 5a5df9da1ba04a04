package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 2 columns by 4 rows.
 */
public class AgendaWidget_2_4 extends AbstractAgendaWidget {
}

package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 3 columns by 2 rows.
 */
public class AgendaWidget_3_2 extends AbstractAgendaWidget {
}

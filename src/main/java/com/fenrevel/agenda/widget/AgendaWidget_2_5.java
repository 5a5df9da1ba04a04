package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 2 columns by 5 rows.
 */
public class AgendaWidget_2_5 extends AbstractAgendaWidget {
}

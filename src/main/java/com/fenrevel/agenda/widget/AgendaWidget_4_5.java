package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 4 columns by 5 rows.
 */
public class AgendaWidget_4_5 extends AbstractAgendaWidget {
}

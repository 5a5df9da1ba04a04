package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 4 columns by 1 rows.
 */
public class AgendaWidget_4_1 extends AbstractAgendaWidget {
}

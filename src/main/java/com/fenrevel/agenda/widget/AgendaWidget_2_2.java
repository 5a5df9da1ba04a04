package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 2 columns by 2 rows.
 */
public class AgendaWidget_2_2 extends AbstractAgendaWidget {
}

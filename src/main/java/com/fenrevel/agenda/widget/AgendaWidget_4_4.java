package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 4 columns by 4 rows.
 */
public class AgendaWidget_4_4 extends AbstractAgendaWidget {
}

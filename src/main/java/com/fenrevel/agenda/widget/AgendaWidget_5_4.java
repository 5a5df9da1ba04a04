package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 5 columns by 4 rows.
 */
public class AgendaWidget_5_4 extends AbstractAgendaWidget {
}

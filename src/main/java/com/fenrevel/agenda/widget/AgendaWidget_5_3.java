package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 5 columns by 3 rows.
 */
public class AgendaWidget_5_3 extends AbstractAgendaWidget {
}

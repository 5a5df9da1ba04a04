package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 3 columns by 5 rows.
 */
public class AgendaWidget_3_5 extends AbstractAgendaWidget {
}

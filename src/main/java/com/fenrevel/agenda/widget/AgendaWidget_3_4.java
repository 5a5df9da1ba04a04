package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 3 columns by 4 rows.
 */
public class AgendaWidget_3_4 extends AbstractAgendaWidget {
}

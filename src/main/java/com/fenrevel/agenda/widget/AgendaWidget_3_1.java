package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 3 columns by 1 rows.
 */
public class AgendaWidget_3_1 extends AbstractAgendaWidget {
}

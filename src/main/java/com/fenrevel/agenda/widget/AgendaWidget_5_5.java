package com.fenrevel.agenda.widget;

/**
 * The home-screen widget of 5 columns by 5 rows.
 */
public class AgendaWidget_5_5 extends AbstractAgendaWidget {
}

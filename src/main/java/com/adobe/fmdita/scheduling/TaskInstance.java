/*
 * Holds one stored scheduled task: its name, title, category and date text.
 */
package com.adobe.fmdita.scheduling;

public class TaskInstance {
    public String category;
    public String name;
    public String title;
    public String date;
}

/*
 * Both Schedule overloads take a Job with its context map, start date, title and category, the
 * longer one adding a run count and a period; the String they return is the id that Unschedule
 * takes.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.scheduling.TaskInstance;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.sling.commons.scheduler.Job;

/**
 * Schedules Sling jobs, keeps a record of each and lists those records.
 */
public interface JobScheduler {

    String Schedule(Job jobObject, Map<String,Serializable> context, Date date, String title, String category);

    String Schedule(Job jobObject, Map<String,Serializable> context, Date date, String title, String category, int times, long period);

    boolean Unschedule(String jobId);

    List<TaskInstance> getAllTasks() throws RepositoryException;
}

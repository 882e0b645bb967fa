package com.syvevan.talkie.model;

/**
 * The user's study plan. MyStudyPlanActivity only checks that one is present; its page is shown
 * from the response's href.
 */
public class StudyPlan {
}

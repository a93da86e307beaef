package com.lanmenix.RSEngine;

/**
 * The activity's statistics manager; MainActivityBase only holds and hands out a reference.
 */
public class StatisticsManager {
}

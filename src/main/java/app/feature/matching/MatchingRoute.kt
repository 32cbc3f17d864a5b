/*
 * Matching state routes; profile photo preloading continues only while on FEMALE_PROFILE.
 */
package app.feature.matching

enum class MatchingRoute { MALE_HOME, RANDOM_MATCHING, AVAILABLE_WOMEN, FEMALE_PROFILE, FEMALE_HOME }

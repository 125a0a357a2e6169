/*
 * Keeps a list of race participants and moves each one's result along a course, either from live
 * split data or by replaying recorded results against a replay clock that every instance shares.
 * setRunners and insertRunner seed runners (through updateRunner in replay mode), then
 * updateSplits builds predicted splits and a map position for each one. After that, tick advances
 * the replay clock, re-seeks each runner with updateRunner, and extrapolates distance and map
 * position in refreshRunner. A runner's result.plan holds the working state: rating, position,
 * startMillis and predicted members. result.flags caches the index of the current route point.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.resources.R;

/**
 * Parcelable so it can be passed in a Parcel, but only the label and runner list travel; the event
 * and the two mode flags do not.
 */
public final class RaceTracker implements Parcelable {
	/**
	 * Public and replaced by reference in setRunners, so callers and this tracker share the same
	 * list object.
	 */
	public List<Participant> runners = new ArrayList<Participant>();
	/**
	 * Read on almost every update path for settings, schedule, teams and courses, so it must be
	 * set before any runner is updated.
	 */
	public Event race = null;
	public boolean trackLeader = false;
	public boolean replayMode = false;

	private String label = "";
	/**
	 * The replay clock fields are static, so every tracker instance reads and advances the same
	 * replay time and speed.
	 */
	private static double savedReplayTime = 0;
	private static double replayTime = 0;
	private static double replaySpeed = 3.6f;

	/**
	 * Must read in the same order writeToParcel writes: label first, then runners. The event is
	 * taken from App.getCurrentEvent() because it is not parceled, and both mode flags stay false.
	 */
	public RaceTracker(Parcel in) {
		label = in.readString();
		in.readList(runners, Participant.class.getClassLoader());
		race = App.getCurrentEvent();
	}

	public RaceTracker(Event race, boolean replayMode, boolean trackLeader) {
		this.race = race;
		this.replayMode = replayMode;
		this.trackLeader = trackLeader;
	}

	/**
	 * Setting a value lower than the previous tick's time makes the next replay tick count as a
	 * rewind, which rebuilds each runner's result.
	 */
	public static void setReplayTime(double value) {
		replayTime = value;
	}

	/**
	 * Positions a runner at replay second seconds. lightUpdate first makes previousResult the full
	 * recorded result, and either flag then replaces result with a fresh summary. If seconds is
	 * still inside the recording, laps are cut into past and future; otherwise the recorded result
	 * is restored after seeking the route point.
	 */
	private void updateRunner(
			Participant runner,
			Calendar time,
			int seconds,
			boolean lightUpdate,
			boolean resetDistances
	) {
		if (runner == null)
			return;

		if (lightUpdate) {
			// This copies the reference, not the data, so previousResult keeps the full recorded
			// result while result is replaced below.
			runner.previousResult = runner.result;
		}

		if (lightUpdate || resetDistances) {
			runner.previousResult.goal = runner.result.goal;
			RunSummary summary = new RunSummary();
			summary.elapsedSeconds = runner.result.planTotal;
			summary.planTotal = runner.result.planTotal;
			summary.goal = runner.previousResult.goal;
			// The window reaches 3600*24*1000 = 86,400,000 seconds before and after, as passed to
			// DateUtils.calendarAfterSeconds.
			summary.setStartDate(
					DateUtils.calendarAfterSeconds(-3600L * 24 * 1000));
			summary.setEndDate(DateUtils.calendarAfterSeconds(3600L * 24 * 1000));
			runner.result = summary;
		}

		runner.result.startTime = time;

		// This branch runs only while the replay second is before the end of the recorded moving
		// time.
		if (seconds < runner.previousResult.getMovingTime()) {
			if (runner.previousResult.getLapCount() > 0) {
				Split lastLap = runner.result.getLapCount() > 0 ?
						runner.result.laps
								.get(runner.result.getLapCount() - 1) :
						new Split();
				Split nextLap = runner.result.plan.members.size() > 0 ?
						runner.result.plan.members.get(0) :
						null;

				// Laps are re-split only when there is no pending lap or the replay has reached
				// it, so between splits only the position advance below runs.
				if ((nextLap == null) || (seconds >= nextLap.elapsedSeconds)) {
					List<Split> past = new ArrayList<Split>();
					List<Split> path = new ArrayList<Split>();

					for (Split lap : runner.previousResult.laps) {
						// Laps at or before the replay second count as already run; later ones
						// become the pending plan members.
						if (lap.elapsedSeconds <= seconds) {
							past.add(lap);
						} else {
							path.add(lap);
						}
					}

					runner.result.laps = past;
					runner.result.plan.members = path;
					lastLap = past.size() > 0 ?
							past.get(past.size() - 1) :
							new Split();

					nextLap = path.size() > 0 ? path.get(0) : null;
					if (nextLap != null) {
						// Pace is milliseconds of time per metre, i.e. seconds per km. Last lap
						// 1000 m at 300 s and next 2000 m at 600 s give 300*1000/1000 = 300. Equal
						// distances give 0 to avoid dividing by zero.
						int rating = nextLap.distance == lastLap.distance ? 0 :
								(nextLap.elapsedSeconds -
								lastLap.elapsedSeconds)
								* 1000 /
								(nextLap.distance - lastLap.distance);
						runner.result.plan.startMillis = seconds;
						runner.result.plan.name = nextLap.name;
						runner.result.plan.rating = rating;
					}

					applyHandicap(runner);
				}
				// Adds to the plan position rather than setting it. With rating 300, replay second
				// 450 and last lap at 300 s, it adds 150*1000/300 = 500.
				if (runner.result.plan.rating > 0) {
					int splitMillis = seconds - lastLap.elapsedSeconds;
					runner.result.plan.position +=
							(splitMillis * 1000 / runner.result.plan.rating);
				}
			} else {
				// Without laps, distance is scaled by the time fraction and floored to a multiple
				// of 5000 by integer division. With 42195 m over 10000 s at second 3000, that is
				// 126585000/10000 = 12658, then /5000*5000 = 10000. The time is then
				// 10000*10000/42195 = 2369.
				int distance = runner.result.getRecordedDistance() *
						seconds /
						runner.result.getMovingTime() /
						5000 *
						5000;
				int time2 = runner.result.getMovingTime() *
						distance /
						runner.result.getRecordedDistance();
				runner.result.distance = distance;
				runner.result.movingTime = time2;
			}
		} else {
			try {
				if (race.schedule != null) {
					List<MapPoint>
							points =
							race.schedule.getPoints(0);
					if (points.size() > 0) {
						MapPoint
								pointA =
								points.get(0),
								pointB = points.get(0);

						// Estimate a starting index into the route points
						int
								distanceRun =
								runner.previousResult
										.getDistance();
						// The starting index is guessed only when no cached index exists (flags is
						// 0), scaling the distance by points.size() / App.getSessionCount(). It
						// then steps back 10 points at a time until the point's order is not
						// beyond the distance.
						if (distanceRun > 0 &&
								runner.result.flags == 0) {
							int
									index =
									distanceRun * points.size() /
											App.getSessionCount();

							index = Math.min(index, points.size() - 1);
							pointA = points.get(index);

							while (index > 0) {
								if (distanceRun < pointA.order) {
									index -= 10;
									index = Math.max(0, index);
									pointA = points.get(index);
								} else {
									break;
								}
							}

							runner.result.flags = index;
						}

						// Walks forward from the cached index while the distance has reached each
						// point, storing the last passed point's index and coordinates on
						// previousResult.
						for (int i = runner.result.flags;
							 i < points.size();
							 ++i
								) {
							MapPoint
									point =
									points.get(i);

							if (distanceRun >= point.order) {
								runner.previousResult.flags = i;
								runner.previousResult
										.settings
										.position = point.position;
								runner.previousResult
										.settings
										.order = runner.result
										.plan
										.position;
							} else {
								break;
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Past the end of the recording, the full recorded result is restored, carrying over
			// the goal chosen on the working result.
			runner.previousResult.goal = runner.result.goal;
			runner.result = runner.previousResult;
		}
	}

	public static void setReplaySpeed(double speed) {
		replaySpeed = speed;
	}

	/**
	 * Clears goal, then assigns the first race.teams goal that matches the runner's age group and
	 * whose record time plus allowed delay exceeds the finish time. The delay is maxDelayFg for
	 * dnf runners and maxDelay otherwise. A non-empty nationCode must contain the runner's code as
	 * a substring; otherwise an empty nation matches anyone. No goal is set when the finish time
	 * is 0 or less.
	 */
	private void applyHandicap(Participant runner) {
		runner.result.goal = null;

		if (race.teams.size() > 0) {
			int finishTime = runner.result.getFinishTime();
			if (finishTime > 0) {
				for (Goal goal : race.teams) {
					if (runner.ageGroup.equalsIgnoreCase(goal.gender)) {
						int bufferTime = runner.dnf ?
								goal.maxDelayFg :
								goal.maxDelay;
						if (finishTime < (goal.recordTime + bufferTime) &&
								(goal.nationCode.length() > 0 ?
										goal.nationCode.contains(
												runner.getNationCode()) :
										goal.nation.length() <= 0 ||
												goal.nation.equals(
														runner.getNation()))) {
							runner.result.goal = goal;
							return;
						}
					}
				}
			}
		}
	}

	private void updateAll(List<Participant> runners) {
		for (Participant aRunner : runners) {
			updateSplits(aRunner);
		}
	}

	/**
	 * With live tracking, it extrapolates distance from the last split, predicts the remaining
	 * course splits and interpolates a map position. Without it, it only places the runner at the
	 * start or finish of the course or schedule, and only while the plan has no recorded label
	 * points.
	 */
	private void updateSplits(Participant runner) {
		if (race.settings.updateTracking) {
			// LIVE Tracking - first of all, check that runner has started
			if (runner.result.isInRace() &&
					runner.result.elapsedSeconds > 0) {
				// Check for last recorded split
				Split lastLap = runner.result.getLastLap();
				PostGroup path = runner.result.plan;

				if (lastLap != null) {
					if (path.startMillis == 0) {
						path.name = lastLap.name;
						// startMillis holds the negated DateUtils.unixSecondsOf(startTime) and is
						// compared with lap elapsedSeconds below, so it acts as the runner's
						// elapsed race seconds.
						path.startMillis =
								-(int) DateUtils.unixSecondsOf(
										runner.result.startTime);
					}

					if (race.settings.updateRaceTime) {
						path.startMillis =
								-(int) DateUtils.unixSecondsOf(
										runner.result.startTime);
						path.updatedMillis = 0;
					}

					double speed = 0;
					if (lastLap.distance > 0) {
						// Pace is seconds per km plus 0.001 so it stays above zero. With a
						// previous lap at 5000 m/1500 s and the last at 10000 m/3100 s, the
						// lap-to-lap pace is 1000*1600/5000 + 0.001 = 320.001.
						speed = 1000f * lastLap.elapsedSeconds /
								lastLap.distance + 0.001f;
						if (runner.result.getLapCount() > 1) {
							Split prevLap =
									runner.result.laps.get(
											runner.result.getLapCount() - 2);
							if (prevLap.distance < lastLap.distance) {
								speed = 1000f *
										(lastLap.elapsedSeconds -
												prevLap.elapsedSeconds) /
										(lastLap.distance - prevLap.distance) +
										0.001f;
							}
						}
					}

					// avgPrecision 2 marks a lap whose speed is stored the other way round, so
					// 3600/speed converts it before use as the rating.
					path.rating = lastLap.avgPrecision == 2 ?
							(3600f / lastLap.speed) :
							lastLap.speed;
					path.position = lastLap.distance;

					long diffMillis = path.startMillis -
							lastLap.elapsedSeconds;
					// Only when the runner is past the last split's time is distance extrapolated.
					// A 160 s delay at rating 320 adds 160*1000/320 = 500 m.
					if (diffMillis > 0 && speed > 0) {
						lastLap.speed = speed; // Recalculate speed for this lap
						path.rating = lastLap.speed;
						path.position = lastLap.distance +
								(int) (diffMillis * 1000 /
										path.rating); // Add some distance /based on recalculated speed
					}

					String
							posLine =
							String.format(
									"UPDATE: Distance: %d / Speed: %f / Race Time = %s / Split Time = %s",
									path.position,
									path.rating,
									RunSummary.formatTimeHms(
											path.startMillis),
									RunSummary.formatTimeHms(
											diffMillis)
							);
				} else if (path.rating > 0) {
					if (race.settings.updateRaceTime) {
						path.startMillis =
								-(int) DateUtils.unixSecondsOf(
										runner.result.startTime);
						path.updatedMillis = 0;
					}

					if (path.startMillis > 0) {
						path.position = (int) (path.startMillis * 1000 /
								path.rating);
					}

					String
							posLine =
							String.format(
									"UPDATE: Distance: %d / Speed: %f / Race Time = %s",
									path.position,
									path.rating,
									RunSummary.formatTimeHms(
											path.startMillis)
							);
				}

				Course currentCourse = race.findCourse(runner.note);
				if (currentCourse != null && path.rating > 0) {
					int index = runner.result.getLapCount();
					int count = currentCourse.rankings.size();

					// Continue after the ranking that matches the last recorded split
					if (lastLap != null && lastLap.splitName.length() > 0) {
						for (int i = 0; i < count; ++i) {
							Ranking ranking = currentCourse.rankings.get(i);
							if (lastLap.splitName.equalsIgnoreCase(
									ranking.splitName)) {
								index = i + 1;
								break;
							}
						}
					}

					path.members = new ArrayList<Split>();

					while (index < count) {
						Ranking ranking = currentCourse.rankings.get(index);
						Split lap = new Split();
						lap.splitName = ranking.splitName;
						lap.distance = ranking.distance;
						lap.name = ranking.name;
						lap.speed = path.rating;
						lap.avgPrecision = 1;

						if (lastLap != null) {
							// Each predicted lap is timed from the previous one at the current
							// pace. At rating 300, going from 10000 m at 3000 s to a 15000 m
							// ranking gives 5000*300/1000 = 1500 s, so elapsed is 4500.
							lap.duration = (int) ((lap.distance -
									lastLap.distance) * lap.speed / 1000.0);
							lap.elapsedSeconds = lastLap.elapsedSeconds +
									lap.duration;
						} else {
							lap.duration = (int) (lap.distance * lap.speed /
									1000.0);
							lap.elapsedSeconds = lap.duration;
						}

						lap.estimated = true;

						path.addMember(lap);

						String
								splitLine =
								String.format(
										"ESTIMATED SPLIT: Distance: %d / Speed: %f / Race Time = %s / Split Time = %s",
										lap.distance,
										lap.speed,
										RunSummary.formatTimeHms(
												(int) lap.elapsedSeconds),
										RunSummary.formatTimeHms(
												(int) lap.duration)
								);

						// Chaining through lastLap makes each prediction accumulate from the one
						// before it.
						lastLap = lap;
						index++;
					}
				}

				path.enabled = false;
				// Check that first predicted split/gate is activated
				if (path.members.size() > 0) {
					Split firstLap = path.members.get(0);
					if (path.position >= firstLap.distance) {
						path.enabled = true;
						long diffMillis = path.startMillis -
								firstLap.elapsedSeconds;
						// If the delay to the first predicted split falls outside
						// resultOffset..resultCount, the runner is held 1 m before that split.
						if (diffMillis < race.settings.resultOffset ||
								diffMillis > race.settings.resultCount)
							path.position =
									Math.max(0, firstLap.distance - 1);

						String
								posLine =
								String.format(
										"SLOWDOWN WARNING: Distance: %d, Delay: %s",
										path.position,
										RunSummary.formatTimeHms(
												diffMillis)
								);
					}
				}

				// If we are at the finish line (next to or past), then place at end
				if (currentCourse != null &&
						path.position >= currentCourse.sortIndex) {
					// sortIndex acts as the course finish distance here; runners at or past it are
					// held 5 m short of it and shown.
					path.position = Math.max(0, currentCourse.sortIndex - 5);
					path.enabled = true;
				}
			}

			// Update current position

			try {
				if (race.schedule != null) {
					List<MapPoint>
							points =
							race.schedule.getPoints(0);
					if (points.size() > 0) {
						MapPoint
								pointA =
								points.get(0),
								pointB = points.get(0);
						double
								normal =
								0;

						// The point search restarts from the first point on every full update, so
						// a stale index cannot skip points.
						runner.result.flags = 0; // Reset current point search

						// State 1 puts the runner at the first point with order 0, and state 3 at
						// the last point; any other state interpolates between points.
						if (runner.result.getState() != 1) {
							if (runner.result.getState() == 3) {
								runner.result.flags = points.size() - 1;
								MapPoint finalPoint =
										points.get(runner.result.flags);
								runner.result.settings.position =
										finalPoint.position;
								runner.result.settings.order =
										finalPoint.order;
							} else {
								for (int i = 0; i < points.size(); ++i) {
									pointB = points.get(i);
									if (runner.result.getDistance() >=
											pointB.order) {
										pointA = pointB;
										runner.result.flags = i;
									} else {
										break;
									}
								}

								// The fraction between the two points adds 1 to the denominator so
								// it never divides by zero when both points are the same. Orders
								// 1000 and 1199 at distance 1100 give 100/200 = 0.5.
								normal =
										(1.0 *
												(runner.result
														.getDistance() -
														pointA.order) /
												(pointB.order + 1 -
														pointA.order));

								double
										newLat =
										pointA.position
												.latitude +
												((pointB.position
														.latitude -
														pointA.position
																.latitude) *
														normal),
										newLng =
										pointA.position
												.longitude +
												((pointB.position
														.longitude -
														pointA.position
																.longitude) *
														normal);
								runner.result.settings.position =
										new
												LatLng(
												newLat,
												newLng
										);
								runner.result.settings.order =
										runner.result.plan.position;
							}
						} else {
							runner.result.settings.position = pointA.position;
							runner.result.settings.order = 0;
						}
					}
				}

				// The goal is recomputed after the position update for every live-tracked runner,
				// including those not yet started.
				applyHandicap(runner);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			if (runner.result.plan.labels.size() == 0) {
				if (race.hasRanking()) {
					Course
							currentCourse =
							race.findCourse(runner.note);

					if (currentCourse != null && currentCourse.splits.size() > 0) {
						// Are we on the finish line, or just at start?
						if (runner.result.getState() == 3) {
							Journey
									lastSplit =
									currentCourse.splits.get(
											currentCourse.splits.size() - 1);
							if (lastSplit.details.points.size() > 0) {
								runner.result.settings.position =
										lastSplit.details.points
												.get(lastSplit.details.points
														.size() - 1);
								runner.result.settings.order =
										runner.result.getDistance();
							}
						} else {
							Journey firstSplit = currentCourse.splits.get(0);
							if (firstSplit.details.points.size() > 0) {
								runner.result.settings.position =
										firstSplit.details.points.get(0);
								runner.result.settings.order = 0;
							}
						}
					}
				} else {
					try {
						if (race.schedule != null) {
							List<MapPoint>
									mapPoints =
									race.schedule.getPoints(0);
							if (mapPoints.size() > 0) {
								if (runner.result.getState() == 3) {
									runner.result.flags =
											mapPoints.size() - 1;
									MapPoint
											finalPoint =
											mapPoints.get(runner.result.flags);
									runner.result.settings.position =
											finalPoint.position;
									runner.result.settings.order =
											finalPoint.order;
								} else {
									MapPoint firstPoint = mapPoints.get(0);
									runner.result.settings.position =
											firstPoint.position;
									runner.result.settings.order = 0;
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// A positive updatedMillis on any runner becomes the race time offset, so the last such
		// runner processed wins.
		if (runner.result.plan.updatedMillis > 0) {
			race.timeOffset = runner.result.plan.updatedMillis;
		}
	}

	/**
	 * Called on every tick. It recomputes elapsed time from the start time minus updatedMillis,
	 * then advances position from pace. In live mode it also checks the first split and the finish
	 * and interpolates the map point; otherwise it picks the recorded label point for the elapsed
	 * second.
	 */
	private void refreshRunner(Participant runner) {
		if (runner.result.isInRace() &&
				runner.result.elapsedSeconds > 0) {
			if (race.settings.updateTracking) {
				PostGroup path = runner.result.plan;
				if (path.rating > 0) {
					path.startMillis = -(int) DateUtils.unixSecondsOf(
							runner.result.startTime) -
							path.updatedMillis;

					if (runner.result.getLapCount() > 0) {
						Split lastLap = runner.result.getLastLap();

						long diffMillis = path.startMillis -
								lastLap.elapsedSeconds;
						// Distance is extrapolated from the last split at the current pace, in the
						// same way as in updateSplits.
						if (diffMillis > 0 && path.rating > 0) {
							path.position = lastLap.distance +
									(int) (diffMillis * 1000 /
											path.rating); // Add distance covered since the last split
						}

						String
								posLine =
								String.format(
										"REFRESH: Distance: %d / Speed: %f / Race Time = %s / Split Time = %s",
										path.position,
										path.rating,
										RunSummary.formatTimeHms(
												path.startMillis),
										RunSummary.formatTimeHms(
												diffMillis)
								);
					} else {
						if (path.startMillis > 0)
							path.position = (int) (
									path.startMillis * 1000 /
											path.rating
							);

						String
								posLine =
								String.format(
										"REFRESH: Distance: %d / Speed: %f / Race Time = %s",
										path.position,
										path.rating,
										RunSummary.formatTimeHms(
												path.startMillis)
								);
					}
				}

				// Check if first split has been reached

				if (path.members.size() > 0) {
					Split firstLap = path.members.get(0);
					if (path.position >= firstLap.distance) {
						path.enabled = true;
						long diffMillis = path.startMillis -
								firstLap.elapsedSeconds;
						// Here the hold point is 5 m before the split. A delay below resultOffset
						// also sets alternateMode, which tick clears before refreshing all
						// runners.
						if (diffMillis < race.settings.resultOffset ||
								diffMillis > race.settings.resultCount) {
							path.position =
									Math.max(0, firstLap.distance - 5);
							if (diffMillis < race.settings.resultOffset)
								race.settings.alternateMode = true;
						}

						String
								posLine =
								String.format(
										"SLOWDOWN WARNING: Distance: %d, Delay: %s",
										path.position,
										RunSummary.formatTimeHms(
												diffMillis)
								);
					}
				}

				// If we are at the finish line (next to or past), then place at end

				Course currentCourse = race.findCourse(runner.note);
				if (currentCourse != null &&
						path.position >= currentCourse.sortIndex) {
					path.position = Math.max(0, currentCourse.sortIndex - 5);
					path.enabled = true;
				}

				// Update current position

				try {
					List<MapPoint>
							points =
							race.schedule != null ?
									race.schedule.getPoints(0) :
									new ArrayList<MapPoint>();
					if (points.size() > 0) {
						int distanceRun = runner.result.getDistance();
						MapPoint
								pointA =
								points.get(0),
								pointB = points.get(0);
						double
								normal =
								0;

						// The cached point index is reused when set; only a zero cache triggers
						// the proportional guess and backward search.
						if (distanceRun > 0 && runner.result.flags == 0) {
							int
									index =
									distanceRun * points.size() /
											App.getSessionCount();

							index = Math.min(index, points.size() - 1);
							pointA = points.get(index);

							while (index > 0) {
								if (distanceRun < pointA.order) {
									index -= 10;
									index = Math.max(0, index);
									pointA = points.get(index);
								} else {
									break;
								}
							}

							runner.result.flags = index;
						}

						for (int i = runner.result.flags;
							 i < points.size();
							 ++i) {
							pointB = points.get(i);
							if (distanceRun >= pointB.order) {
								pointA = pointB;
								runner.result.flags = i;
							} else {
								break;
							}
						}

						normal =
								(1.0 *
										(runner.result.getDistance() -
												pointA.order) /
										(pointB.order + 1 - pointA.order));
						double
								newLat =
								pointA.position.latitude +
										((pointB.position.latitude -
												pointA.position
														.latitude) *
												normal),
								newLng =
								pointA.position.longitude +
										((pointB.position.longitude -
												pointA.position
														.longitude) *
												normal);
						runner.result.settings.position =
								new LatLng(newLat, newLng);
						runner.result.settings.order =
								runner.result.plan.position;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				PostGroup path = runner.result.plan;
				path.startMillis = -(int) DateUtils.unixSecondsOf(
						runner.result.startTime) -
						path.updatedMillis;

				// The elapsed time minus endMillis, rounded to the nearest whole number, selects a
				// recorded label point, capped at the last one. For example, 120.4 becomes 120.
				int recordIndex = (int) (path.startMillis - path.endMillis +
						0.5f);
				if (path.labels.size() > 0) {
					path.size = Math.min(path.labels.size() - 1, recordIndex);

					MapPoint point = path.labels.get(path.size);
					path.position = point.order;
					runner.result.plan.size = path.size;
					runner.result.settings.position = point.position;
					runner.result.settings.order = point.order;
				}

				String
						posLine =
						String.format(
								"REFRESH: Distance: %d / Speed: %f / Race Time = %s / Record: = %d (%d)",
								path.position,
								path.rating,
								RunSummary.formatTimeHms(
										path.startMillis),
								path.size,
								recordIndex
						);
			}
		}
	}

	/**
	 * Each call moves the shared replay time on by replaySpeed and passes its negated value to
	 * DateUtils.calendarAfterSeconds to reset the race date.
	 */
	private void advanceReplay() {
		replayTime += replaySpeed;
		race.setDate(DateUtils.calendarAfterSeconds(-(int) replayTime));

		String
				posLine =
				String.format(
						"REPLAY MODE: Race Time = %s",
						RunSummary.formatTimeHms((int) replayTime)
				);
	}

	/**
	 * Matches on bib number ignoring case and returns the first match's index, or -1 for null or
	 * no match.
	 */
	public int indexOf(Participant runner) {
		if (runner != null) {
			for (int i = 0; i < runners.size(); ++i) {
				Participant player = runners.get(i);
				if (runner.getBib().equalsIgnoreCase(player.getBib())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The runner is seeded at the current replay time and split-updated before insertion. position
	 * must be within 0..size, or List.add throws IndexOutOfBoundsException.
	 */
	public void insertRunner(int position, Participant player) {
		if (player == null)
			return;

		if (replayMode) {
			updateRunner(
					player,
					DateUtils.calendarAfterSeconds(-(int) replayTime),
					(int) replayTime,
					true,
					true
			);
		}

		updateSplits(player);

		runners.add(position, player);
	}

	public void setRunners(List<Participant> players) {
		if (players == null)
			return;

		// Adopts the caller's list rather than copying it.
		runners = players;

		if (replayMode) {
			// Loading runners in replay mode restarts the clock at 0 at speed 3.0 and seeds every
			// runner from its recorded result.
			replaySpeed = 3.0f;
			replayTime = savedReplayTime = 0;
			race.date = new Date();

			Calendar time = DateUtils.calendarAfterSeconds(-(int) replayTime);
			for (Participant runner : runners) {
				updateRunner(
						runner,
						time,
						(int) replayTime,
						true,
						true
				);
			}
		}

		// The reference is the first runner of each run of equal recorded distance, and each
		// runner's time difference is measured against it. Distances 10000, 10000, 5000 with times
		// 3000, 3100, 1600 give 0, 100, 0.
		Participant reference = null;
		for (Participant runner : runners) {
			if (reference == null ||
					runner.result.getRecordedDistance() !=
							reference.result.getRecordedDistance()) {
				reference = runner;
			}
			int diffMillis = runner.result.getMovingTime() -
					reference.result.getMovingTime();
			runner.result.timeDifference = diffMillis;
		}

		// With leader tracking, the first runner gets the course times and is marked dnf. That
		// runner's finish time is taken from the moving time once the recorded distance reaches
		// the course finish.
		if (trackLeader) {
			if (runners.size() > 0) {
				Participant player = runners.get(0);
				Course course = race.findCourse(player.note);

				if (course != null) {
					player.result.startDate = course.startTime;
					player.result.endDate = course.endTime;
					player.dnf = true;

					if (player.result.getRecordedDistance() >=
							course.sortIndex) {
						player.result.finishTime = player.result
								.getMovingTime();
						player.result.durationSeconds = player.result
								.getMovingTime();
					}

					// In state 2 the pace comes from average speed when not yet started. If no
					// splits are predicted, one split at the last ranking is added, timed from the
					// start at that pace.
					if (player.result.getState() == 2) {
						PostGroup path = player.result.plan;
						if (path.startMillis == 0) {
							path.rating = player.result.getAverageSpeed();
							path.startMillis =
									-(int) DateUtils.unixSecondsOf(
											player.result.startTime) -
											path.updatedMillis;
						}

						if (race.settings.updateRaceTime) {
							path.startMillis =
									-(int) DateUtils.unixSecondsOf(
											player.result.startTime);
							path.updatedMillis = 0;
						}

						if (path.startMillis > 0 && path.rating > 0) {
							path.position = (int) (path.startMillis * 1000 /
									path.rating);
						}
						if (path.position >= course.sortIndex) {
							path.position = course.sortIndex - 5;
							path.enabled = true;
						}

						if (path.members.size() == 0) {
							if (path.rating > 0 && course.rankings.size() > 0) {
								Split split = new Split();
								Ranking
										ranking =
										course.rankings.get(
												course.rankings.size() -
														1);
								split.splitName = ranking.splitName;
								split.distance = ranking.distance;
								split.name = ranking.name;
								split.speed = path.rating;
								split.avgPrecision = 1;
								split.duration = (int) (split.distance *
										split.speed / 1000.0);
								split.elapsedSeconds = split.duration;
								path.members.add(split);
							}
						}
					}
				}
			}
		}

		// Every runner, including the leader adjusted above, then gets splits and a map position.
		updateAll(runners);
	}

	/**
	 * The replay clock advances only when this tracker and the caller both ask for replay.
	 * Refreshing runs on every call either way.
	 */
	public void tick(boolean replayMode) {
		if (this.replayMode && replayMode) {
			advanceReplay();

			Calendar time = DateUtils.calendarAfterSeconds(-(int) replayTime);
			// A replay time lower than the last tick's means the clock went back, so results are
			// rebuilt instead of continued.
			boolean rewind = savedReplayTime > replayTime;

			for (Participant runner : runners) {
				updateRunner(runner, time, (int) replayTime, false, rewind);
			}

			savedReplayTime = replayTime;
		}

		// Cleared before refreshing so it reflects only runners found early on this tick.
		race.settings.alternateMode = false;

		for (Participant runner : runners) {
			refreshRunner(runner);
		}
	}

	public boolean hasRunners() {
		return runners != null && runners.size() > 0;
	}

	public Participant first() {
		return hasRunners() ? runners.get(0) : null;
	}

	/**
	 * The none label is inserted at index 0, so label i+1 corresponds to runner i.
	 */
	public List<String> getLabels() {
		List<String> labels = new ArrayList<String>();
		for (Participant runner : runners) {
			String
					text =
					String.format(
							"%s - %s",
							runner.getBib(),
							runner.getFullName()
					);
			labels.add(text);
		}
		labels.add(
				0,
				App.getResourceString(
						R.string.tracker_follow_none_label
				)
		);
		return labels;
	}

	/**
	 * Starts from the last runner and takes any runner with a strictly greater recorded finish
	 * time, so it returns null only for an empty list.
	 */
	public Participant getLeader() {
		Participant leader =
				runners.size() > 0 ? runners.get(runners.size() - 1) : null;
		for (Participant player : runners) {
			if (player.previousResult.finishTime >
					leader.previousResult.finishTime)
				leader = player;
		}
		return leader;
	}

	@Override
	public int describeContents() // NOSONAR
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) // NOSONAR
	{
		// The write order must match the Parcel constructor: label, then runners.
		dest.writeString(label);
		dest.writeList(runners);
	}

	public static final Creator<RaceTracker> CREATOR =
			new Creator<RaceTracker>() {
				public RaceTracker createFromParcel(Parcel in) {
					return new RaceTracker(in);
				}

				public RaceTracker[] newArray(int size) {
					return new RaceTracker[size];
				}
			};
}

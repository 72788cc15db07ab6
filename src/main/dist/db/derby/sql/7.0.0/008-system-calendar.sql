-- CalendarFactory.getSystemCalendar reads the calendar with the fixed id 0000...0000. The daily
-- cleanup events (artifact, history, audit log, version import records, tasks) are booked on it
-- by AbstractCleanupScheduler; without the row their scheduling failed and no cleanup ever ran.
INSERT INTO cal_calendar (id, version) VALUES ('00000000-0000-0000-0000-000000000000', 0);;

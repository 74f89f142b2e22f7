package com.ibm.team.repository.client.util;

import com.ibm.team.repository.client.IStatistics;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds only static helpers that print service-call statistics as a text report.
 */
public abstract class StatisticsUtil {
	
	public static final String SERVICE_METHOD_TRANSPORT_TIME = "serviceMethodTransportTime"; //$NON-NLS-1$
	public static final String SERVICE_METHOD_PRE_TRANSPORT_TIME = "serviceMethodPreTransportTime"; //$NON-NLS-1$
	public static final String SERVICE_METHOD_POST_TRANSPORT_TIME = "serviceMethodPostTransportTime"; //$NON-NLS-1$
	
	/**
	 * Orders service classes by fully qualified name, ignoring case, so the report lists services
	 * alphabetically.
	 */
	private static class ClassNameComparator implements Comparator<Class<?>> {

		public int compare(Class<?> o1, Class<?> o2) {
			return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
		}


	}

	public static class MethodNameComparator implements Comparator<Method> {

		public int compare(Method o1, Method o2) {
			// overloaded methods share a name; their parameters tell them apart
			int names = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
			return names != 0 ? names : o1.toString().compareTo(o2.toString());
		}

	}
	
	/**
	 * One column of the report. A column whose getName returns null is dropped from both the
	 * header and every row.
	 */
	public static abstract class StatisticsColumn {
		
		/**
		 * Return the name of a statistic the column displays, or null if the column should be excluded
		 * from the table.
		 * 
		 * @param stats The statistics from which we want the column. 
		 * @return The name of the column, or null if the column should not be displayed.
		 */
		@SuppressWarnings("unused")
		public abstract String getName(IStatistics stats);
		
		/**
		 * Return the value to display in the cell for the given column and class.
		 * 
		 * @param stats The statistics from which we want the column. 
		 * @param method The method whose stats are to be displayed.
		 * @return The value to display in the cell.
		 */
		public abstract String getValue(IStatistics stats, Method method);
		
		/**
		 * Return the string to separate this value from the next value in the table.
		 * 
		 * @param stats The statistics for the VM from which we want the column.
		 * @param method The method whose stats are about to be displayed.
		 * @return The string to separate this value from the next.
		 */
		public String getValueSeparator(IStatistics stats, Method method) {
			// A column's separator is printed after its own value and before the next column's
			// value, so the last column's separator is never used.
			return ", "; //$NON-NLS-1$
		}

	}
	
	/**
	 * Groups the service methods by declaring class. A class with no service methods never
	 * appears. An empty method array therefore gives an empty map, and the report then shows only
	 * the header and a zero total.
	 */
	private static SortedMap<Class<?>, SortedSet<Method>> findOrderedMethods(IStatistics stats, Comparator<Class<?>> classComp, Comparator<Method> methodComp) {
		Method[] methods = stats.getServiceMethods();
	
		// Group the methods by declaring class, both kept sorted
		SortedMap<Class<?>, SortedSet<Method>> result = new TreeMap<Class<?>, SortedSet<Method>>(classComp);
		for (Method m : methods) {
			Class<?> owner = m.getDeclaringClass();
			SortedSet<Method> ownerMethods = result.get(owner);
			if (ownerMethods == null) {
				ownerMethods = new TreeSet<Method>(methodComp);
				result.put(owner,  ownerMethods);
			}
			ownerMethods.add(m);
		}
		return result;
	}

	/**
	 * Print the statistics for this server to the given stream. This will print stats about service method calls.
	 * This method emits a dump of how many and what kind of services calls have been made.
	 *  
	 * @param stats The statistics to print.
	 * @param stream The stream to print to (for example System.out)
	 * @param userColumns Additional columns to display in the report.
	 */
	public static void printStatistics(IStatistics stats, PrintStream stream, StatisticsColumn ... userColumns) {
		// A null statistics object prints a placeholder instead of the report. The stream itself
		// must not be null.
		if (stats == null) {
			stream.println("<null IStatistics instance>"); //$NON-NLS-1$
			return;
		}
		stream.println("Service Trip Statistics:"); //$NON-NLS-1$
		// Built first because findColumns scans these methods to decide which transport columns to
		// show.
		SortedMap<Class<?>, SortedSet<Method>> orderedClasses = findOrderedMethods(stats, new ClassNameComparator(), new MethodNameComparator());
		// Rows must iterate the filtered list returned here, not the full column list, so that
		// every cell lines up with a printed header name.
		List<StatisticsColumn> columns = printColumnNames(stats, stream, findColumns(stats, userColumns, orderedClasses));
		long totalElapsedTime = 0;
		for (Map.Entry<Class<?>, SortedSet<Method>> service : orderedClasses.entrySet()) {
			String serviceFullName = service.getKey().getName();
			// Strips the package: "a.b.FooService" gives "FooService". With no dot, lastIndexOf
			// returns -1, so the whole name is kept.
			String serviceName = serviceFullName.substring(serviceFullName.lastIndexOf('.') + 1);
			int serviceCallCount = 0;
			long serviceElapsedTime = 0;
			for (Method serviceMethod : service.getValue()) {
				serviceCallCount += stats.getServiceMethodCallCount(serviceMethod);
				serviceElapsedTime += stats.getServiceMethodElapsedTime(serviceMethod);
			}
			totalElapsedTime += serviceElapsedTime;
			// Service summary line. For example, two methods with 3 and 2 calls taking 100ms and
			// 40ms print "  FooService: 5  140ms".
			stream.println("  " + serviceName + ": " + serviceCallCount + "  " + serviceElapsedTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (Method serviceMethod : service.getValue()) {
				stream.print("    "); //$NON-NLS-1$
				// The separator printed before a value comes from the previous column, asked with
				// the current row's method.
				StatisticsColumn prevColumn = null;
				for (StatisticsColumn column : columns) {
					if (prevColumn != null) {
						stream.print(prevColumn.getValueSeparator(stats, serviceMethod));						
					}
					prevColumn = column;
					stream.print(column.getValue(stats, serviceMethod));						
				}
				stream.println();
			}
		}
		stream.println("-- Total time in service calls: " + totalElapsedTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static List<StatisticsColumn> findColumns(IStatistics stats, StatisticsColumn[] userColumns,
			SortedMap<Class<?>, SortedSet<Method>> orderedClasses) {
		// Name, calls and time are always shown; transport details only when recorded, user columns last
		ArrayList<StatisticsColumn> toReturn = new ArrayList<StatisticsColumn>(3 + userColumns.length);
		toReturn.add(nameColumn);
		toReturn.add(countColumn);
		toReturn.add(totalTimeColumn);
		// A transport column is added if any method has the statistic. Rows for methods without it
		// still ask for a value.
		if (hasStat(stats, orderedClasses, SERVICE_METHOD_PRE_TRANSPORT_TIME)) {
			toReturn.add(preTransColumn);
		}
		if (hasStat(stats, orderedClasses, SERVICE_METHOD_TRANSPORT_TIME)) {
			toReturn.add(transportColumn);
		}
		if (hasStat(stats, orderedClasses, SERVICE_METHOD_POST_TRANSPORT_TIME)) {
			toReturn.add(postTransColumn);
		}
		
		for (StatisticsColumn userColumn : userColumns) {
			toReturn.add(userColumn);
		}
		return toReturn;
	}

	/**
	 * Return whether or not the given stats include the given statistic
	 * for any of its service methods.
	 * 
	 * @param stats The statistics for the VM.
	 * @param orderedClasses An order list of the classes and methods in the VM.
	 * @param stat The name of the statistic.
	 * 
	 * @return true if there is a value for the the given statistic, otherwise false.
	 */
	private static boolean hasStat(IStatistics stats, SortedMap<Class<?>, SortedSet<Method>> orderedClasses, String stat) {
		for (Map.Entry<Class<?>, SortedSet<Method>> service : orderedClasses.entrySet()) {
			for (Method method : service.getValue()) {
				// This is the same category string the transport columns read their values from.
				String[] names = stats.getStatisticNames("com.ibm.team.repository.statistics.serviceMethod", method); //$NON-NLS-1$
				for (String name : names) {
					if (stat.equals(name)) {
						return true;
					}					
				}
			}
		}
		return false;
	}
	
	private static StatisticsColumn nameColumn = new StatisticsColumn() {
		public String getName(IStatistics stats) {
			return "Method"; //$NON-NLS-1$
		}
		public String getValue(IStatistics stats, Method method) {
			return method.getName();
		}
		public String getValueSeparator(IStatistics stats, Method method) {
			// Makes a row start "fetch: 3, 120ms" while the header still reads "Method, Calls,
			// Time".
			return ": ";
		}
	};
	
	private static StatisticsColumn countColumn = new StatisticsColumn() {
		public String getName(IStatistics stats) {
			return "Calls"; //$NON-NLS-1$
		}
		public String getValue(IStatistics stats, Method method) {
			return Long.toString(stats.getServiceMethodCallCount(method));
		}
	};

	private static StatisticsColumn totalTimeColumn = new StatisticsColumn() {
		public String getName(IStatistics stats) {
			return "Time"; //$NON-NLS-1$
		}
		public String getValue(IStatistics stats, Method method) {
			return stats.getServiceMethodElapsedTime(method) + "ms"; //$NON-NLS-1$
		}
	};


	private static StatisticsColumn preTransColumn = new StatisticsColumn() {
		public String getName(IStatistics stats) {
			return "Serialisation"; //$NON-NLS-1$
		}
		public String getValue(IStatistics stats, Method method) {
			// The se:, tr: and de: prefixes tell the three transport phases apart within a row.
			return "se:" + stats.getStatisticValue("com.ibm.team.repository.statistics.serviceMethod", method, SERVICE_METHOD_PRE_TRANSPORT_TIME) + "ms"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	};

	private static StatisticsColumn transportColumn = new StatisticsColumn() {
		public String getName(IStatistics stats) {
			return "Transport Time"; //$NON-NLS-1$
		}
		public String getValue(IStatistics stats, Method method) {
			return "tr:" + stats.getStatisticValue("com.ibm.team.repository.statistics.serviceMethod", method, SERVICE_METHOD_TRANSPORT_TIME) + "ms"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	};

	private static StatisticsColumn postTransColumn = new StatisticsColumn() {
		public String getName(IStatistics stats) {
			return "Deserialisation"; //$NON-NLS-1$
		}
		public String getValue(IStatistics stats, Method method) {
			return "de:" + stats.getStatisticValue("com.ibm.team.repository.statistics.serviceMethod", method, SERVICE_METHOD_POST_TRANSPORT_TIME) + "ms"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	};

	private static List<StatisticsColumn> printColumnNames(IStatistics stats, PrintStream stream, List<StatisticsColumn> columns) {
		LinkedList<StatisticsColumn> toReturn = new LinkedList<StatisticsColumn>(); 
		boolean needsComma = false;
		for (StatisticsColumn column : columns) {
			String columnName = column.getName(stats);
			// Columns with a null name are neither printed nor returned, which removes them from
			// the rows too.
			if (columnName == null) {
				continue;
			}
			toReturn.add(column);
			// A comma goes before every name except the first, so the header has no leading
			// separator.
			if (needsComma) {
				stream.print(", "); //$NON-NLS-1$
			} else {
				needsComma = true;
			}
			stream.print(columnName);
		}
		stream.println();
		return toReturn;
	}

}

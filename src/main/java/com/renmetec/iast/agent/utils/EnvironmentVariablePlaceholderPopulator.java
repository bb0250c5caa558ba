/*
 * Replaces every ${name} placeholder in a string with the Java system property of that name, or
 * with an empty string when the property is unset.
 */
package com.renmetec.iast.agent.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnvironmentVariablePlaceholderPopulator {
	
	private static final Pattern ENVIRONMENT_VARIABLE_PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}");
	
	public String populate(String input) {
		if(input == null)
			return null;
		
		Matcher matcher = ENVIRONMENT_VARIABLE_PLACEHOLDER_PATTERN.matcher(input);
		String output = input;
		while(matcher.find()) {
			String environmentVariableName = matcher.group(1);
			
			String environmentVariableValue = System.getProperty(environmentVariableName);
			
			if(environmentVariableValue == null)
				environmentVariableValue = "";
			else
				environmentVariableValue = Matcher.quoteReplacement(environmentVariableValue);

			// Replaces every occurrence of this placeholder in output. With a=x, "${a}/${a}"
			// becomes "x/x"; the second match then finds nothing left to replace.
			Pattern environmentVariablePlaceholderPattern = Pattern.compile(Pattern.quote(matcher.group(0)));

			output = environmentVariablePlaceholderPattern.matcher(output).replaceAll(environmentVariableValue);
		}
		
		return output;
	}
}

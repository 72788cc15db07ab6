/*
 * Streams a CSV that compares property values across the chosen environments of one application,
 * with one column per environment in the order they were passed. After the header row, three
 * sections follow in a fixed order: environment properties, environment template properties, then
 * component environment properties. Within a section, each property name is printed once, in the
 * order it is first seen while scanning the environments. printField depends on write having
 * created printWriter, and every cell goes through it for truncation, formula protection, escaping
 * and a trailing comma.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.CSVUtil;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

public class MultiEnvironmentComparisonCSVStreamingOutput implements StreamingOutput {

    /**
     * If a cell starts with any of these characters, printField puts a single quote in front of
     * it.
     */
    private static final String FORMULA_CHAR_SET = "@+-=";
    /**
     * A 5000-character value becomes its first 4000 characters plus "...", 4003 in total. Because
     * the check uses >=, a value of exactly 4000 characters also gets "..." appended.
     */
    private static final int MAX_PROP_VALUE_LENGTH = 4000;

    Application application;
    List<Environment> environments;

    PrintWriter printWriter;

    /**
     * Parameters are resolved when the object is built, and the order of envParams sets the order
     * of the columns.
     */
    public MultiEnvironmentComparisonCSVStreamingOutput(ApplicationParam app, List<EnvironmentParam> envParams) {
        this.application = app.getValue();
        this.environments = new ArrayList<>();

        for (EnvironmentParam param : envParams) {
            this.environments.add(param.getValue());
        }
    }

    @Override
    public void write(OutputStream outputStream) {
        // Output is always encoded as UTF-8, whatever the platform default is.
        Writer outputWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        this.printWriter = new PrintWriter(outputWriter);

        printHeaderRow();

        printEnvironmentProperties();
        printEnvironmentTemplateProperties();
        printComponentEnvironmentProperties();

        // Closing the PrintWriter also closes the stream it wraps.
        this.printWriter.flush();
        this.printWriter.close();
    }

    /**
     * Every field is followed by a comma, so each row, including this one, ends with a trailing
     * comma before the newline.
     */
    private void printHeaderRow() {
        printField("Name");
        printField("Type");

        for (Environment environment : this.environments) {
            printField(environment.getName());
        }

        this.printWriter.print('\n');
    }

    /**
     * The set is shared across all environments. If environment A has x and y and environment B
     * has y and z, the rows are x, y and z.
     */
    private void printEnvironmentProperties() {
        Set<String> previousEnvProperties = new HashSet<>();
        for (Environment environment : this.environments) {
            PropSheet envPropSheet = environment.getPropSheet();
            for (PropValue propValue : envPropSheet.getPropValueList()) {
                if (!previousEnvProperties.add(propValue.getName())) {
                    continue;
                }

                printField(propValue.getName());
                printField("Environment Property");

                // Every row has one cell per environment in header order, so the columns line up
                // with the header.
                for (Environment compareEnvironment : this.environments) {
                    String compareEnvValue = compareEnvironment.getPropSheet().getSafePropValue(propValue.getName());
                    printField(compareEnvValue);
                }

                this.printWriter.print('\n');
            }
        }
    }

    private void printEnvironmentTemplateProperties() {
        Set<String> previousEnvironmentTemplatePropNames = new HashSet<>();
        for (Environment environment : this.environments) {
            EnvironmentTemplate environmentTemplate = environment.getEnvironmentTemplate();
            // An environment without a template is skipped as a source of names, but it still gets
            // a cell in each template row through the loop below.
            if (environmentTemplate == null) {
                continue;
            }

            PropSheet envTemplPropSheet = environment.getTemplatePropSheet();

            for (PropValue envTemplPropValue : envTemplPropSheet.getPropValueList()) {
                if (!previousEnvironmentTemplatePropNames.add(envTemplPropValue.getName())) {
                    continue;
                }

                printField(envTemplPropValue.getName());
                printField("Environment Template Property");

                for (Environment compareEnv : this.environments) {
                    PropSheet comparePropSheet = compareEnv.getTemplatePropSheet();
                    String comparePropValue = comparePropSheet.getSafePropValue(envTemplPropValue.getName());
                    printField(comparePropValue);
                }

                this.printWriter.print('\n');
            }
        }
    }

    private void printComponentEnvironmentProperties() {
        for (Component component : this.application.getComponentList(true)) {
            // The set is reset for each component, so the same property name under two components
            // gives two rows, labelled "component/name".
            Set<String> previousComponentProps = new HashSet<>();
            for (Environment environment : this.environments) {
                PropSheet envCompPropSheet = environment.getPropertiesForComponent(component);

                for (PropValue compPropValue : envCompPropSheet.getPropValueList()) {
                    if (!previousComponentProps.add(compPropValue.getName())) {
                        continue;
                    }

                    String compHeaderField = component.getName() + "/" + compPropValue.getName();
                    printField(compHeaderField);
                    printField("Component Environment Property");

                    for (Environment compareEnvironment : this.environments) {
                        PropSheet compareEnvCompPropSheet = compareEnvironment.getPropertiesForComponent(component);
                        printField(compareEnvCompPropSheet.getSafePropValue(compPropValue.getName()));
                    }

                    this.printWriter.print('\n');
                }
            }
        }
    }

    private void printField(String value) {
        // Calling printField before write has run throws WebApplicationException.
        if (printWriter == null) {
            throw new WebApplicationException();
        }

        if (value == null) {
            // Null becomes an empty cell, but the comma after it is still written.
            printWriter.print("");
        } else {
            String editedValue = value;
            if (editedValue.length() >= MAX_PROP_VALUE_LENGTH) {
                editedValue = editedValue.substring(0, MAX_PROP_VALUE_LENGTH) + "...";
            }

            // Keep spreadsheets from evaluating the value as a formula
            if (editedValue.length() > 0 && MultiEnvironmentComparisonCSVStreamingOutput.FORMULA_CHAR_SET.indexOf(editedValue.charAt(0)) != -1) {
                editedValue = "'" + editedValue;
            }
            String escapedValue = CSVUtil.escapeValue(editedValue);
            printWriter.print(escapedValue);
        }
        printWriter.print(",");
    }
}

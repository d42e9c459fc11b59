package pl.com.quasavan.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.eclipse.jface.dialogs.IDialogConstants;

/**
 * The Class ReflectionTools.
 */
public class ReflectionTools {
  /**
   * Modify values of fields with specified names with values from provided array.
   *
   * @param fieldsNames the array with names of fields.
   * @param newFieldsNames the array with new values of fields.
   */
  public static void setStaticFinalFields(String[] fieldsNames, String[] newFieldsNames) {
    // When the lengths differ, no field is changed and only a warning is printed.
    if (fieldsNames.length != newFieldsNames.length) {
      System.err.println("WARNING: Sizes of arrays are different.");
      return;
    }

    for (int i = 0; i < fieldsNames.length; i++) {
      // The second array holds message keys, and the text set comes from Messages.
      setStaticFinalField(fieldsNames[i], Messages.getString(newFieldsNames[i]));
    }
  }

  /**
   * Modify value of specified field to provided value.
   *
   * @param fieldName the field
   * @param newFieldName the new value
   */
  public static void setStaticFinalField(String fieldName, String newFieldName) {
    Class<?> type = IDialogConstants.class;
    try {
      Field field = type.getField(fieldName);
      field.setAccessible(true);
      // The FINAL bit is cleared on this Field object so that set() accepts a write to the static
      // final constant of IDialogConstants. Any failure is only printed, and the constant keeps
      // its value.
      Field modifiersField = Field.class.getDeclaredField("modifiers");
      modifiersField.setAccessible(true);
      modifiersField.set(field, field.getModifiers() & ~Modifier.FINAL);
      field.set(null, newFieldName);
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }
}

package pl.com.quasavan.tools;

import java.lang.reflect.Field;

import org.eclipse.jface.dialogs.IDialogConstants;

import sun.misc.Unsafe;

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
      // Reading the field initializes IDialogConstants first, so its initializer can't overwrite
      // the new value. Reflection refuses to write a static final field, so Unsafe writes it. Any
      // failure is only printed, and the constant keeps its value.
      field.get(null);
      Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
      unsafeField.setAccessible(true);
      Unsafe unsafe = (Unsafe) unsafeField.get(null);
      unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), newFieldName);
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }
}

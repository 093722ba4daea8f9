/** Stand-in (stubs/) for the maker's bean mapping library: sets flat "a.b[0].c" keys of a map as
 * nested bean properties, handing on to Spring's BeanWrapperImpl. */
package com.raltafen.clm.beans;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorSupport;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Setter;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;

public class BeanConverter {

    /** COOL skips a key that names no property or fails to convert; STRICT rethrows. */
    public enum Policy {
        COOL,
        STRICT
    }

    @Setter
    private Policy policy = Policy.STRICT;

    /** Only keys starting with it are mapped, with it stripped; "" takes all keys. */
    @Setter
    private String prefix = "";

    private final Map<Class<?>, PropertyEditor> editors = new LinkedHashMap<>();

    public void registerCustomEditor(Class<?> type, PropertyEditor editor) {
        editors.put(type, editor);
    }

    /** Text converts to the constant of that name. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void registerEnum(Class<? extends Enum> type) {
        registerCustomEditor(type, new PropertyEditorSupport() {

            @Override
            public void setAsText(String text) {
                setValue(Enum.valueOf((Class) type, text));
            }
        });
    }

    public void putMetadata(Object bean, Map<String, String> values) {
        if (values == null) {
            return;
        }
        BeanWrapperImpl wrapper = new BeanWrapperImpl(bean);
        wrapper.setAutoGrowNestedPaths(true);
        editors.forEach(wrapper::registerCustomEditor);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            if (key == null || !key.startsWith(prefix)) {
                continue;
            }
            try {
                wrapper.setPropertyValue(key.substring(prefix.length()), entry.getValue());
            } catch (BeansException e) {
                if (policy != Policy.COOL) {
                    throw e;
                }
            }
        }
    }
}

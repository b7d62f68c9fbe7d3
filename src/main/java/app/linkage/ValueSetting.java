/*
 * A setting whose value is the selected option of a choice group. The factory methods build the
 * group, make the initial selection both the current and the default value, link the group and
 * setting to each other, register a SetValue tick listener and mark each option as owned by the
 * setting. Bindings let another config entry be contained only while a particular option is
 * selected.
 */
package app.linkage;

import java.util.HashMap;
import java.util.Map;

public class ValueSetting extends TreeNode<ModeOption, ChoiceGroup<ModeOption>> {
    public ValueSetting(Object origin, String label, ChoiceGroup<ModeOption> group) {
        super(origin, label, group);
    }

    /**
     * Maps a config entry to the option that must be selected before canContain accepts that
     * entry; binding the same entry again replaces the earlier option.
     */
    private Map<ConfigEntry, ModeOption> bindings = new HashMap<>();

    public static ValueSetting create(Object origin, String label, String context, String tooltip, ModeOption selected, int columns, ModeOption[] entries) {
        ChoiceGroup<ModeOption> choiceGroup = new ChoiceGroup<>(context, columns, entries);
        choiceGroup.setHeight(10.0D);
        choiceGroup.setSelected(selected);
        ValueSetting setting = new ValueSetting(origin, label, choiceGroup);
        setting.getContext().setTooltipText(tooltip);
        setting.setDefaultValue(selected);
        choiceGroup.setConfigEntry(setting);
        choiceGroup.getTickListeners().add(new SetValue());
        for (ModeOption entry : entries) entry.setOwner(setting);
        return setting;
    }

    public static ValueSetting create(Object origin, String label, String context, ModeOption selected, ModeOption... entries) {
        // The label doubles as the group context, the given context becomes the tooltip, and the
        // group gets one column.
        return create(origin, label, label, context, selected, 1, entries);
    }

    public static ValueSetting create(Object origin, String label, String context, ModeOption selected, int columns, ModeOption... entries) {
        return create(origin, label, label, context, selected, columns, entries);
    }

    public static ValueSetting create(Object origin, String label, ModeOption selected, ModeOption... entries) {
        // Through the overload above, the label ends up as group context and tooltip alike.
        return create(origin, label, label, selected, entries);
    }

    @Override
    public ModeOption getValue() {
        return getContext().getSelected();
    }

    @Override
    public void setValue(ModeOption value) {
        // When nothing is selected yet, the incoming value also becomes the default.
        if (getValue() == null) this.setDefaultValue(value);
        getContext().setSelected(value);
    }

    @Override
    public void setLabel(String innate) {
        // The name is looked up among the options of the setting that owns the current selection;
        // an unknown name leaves the selection unchanged.
        ValueSetting owner = getValue().getOwner();
        if (owner == null) return;
        ModeOption entry = ModeOption.findByName(owner, innate);
        if (entry == null) return;
        setValue(entry);
    }

    @Override
    public boolean isExpanded() {
        return true;
    }

    @Override
    public boolean canContain(ConfigEntry feature) {
        // Entries without a binding are always accepted; with X bound to option A, X is
        // containable only while A is selected.
        return !bindings.containsKey(feature) || getValue().equals(bindings.get(feature));
    }

    public void addBinding(ConfigEntry feature, ModeOption target) {
        bindings.put(feature, target);
    }
}

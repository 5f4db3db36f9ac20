package com.Quarilor.CMI.Modules.Dialogs;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Locale.LC;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A dialog screen: a title, body parts (texts, items), inputs and buttons, each part shown only
 * when its condition holds for the player. show() sends it as the server's dialog. When a button
 * is pressed, each input's value becomes the variable [ID] of its ID (a tick box gives its
 * OnTrue / OnFalse text), then the button's action runs with those variables.
 */
public class CMIDialog {

    /** Per player: the variables of the dialog shown to the player last. */
    private static final Map<UUID, Map<String, String>> shown = new ConcurrentHashMap<UUID, Map<String, String>>();

    protected String title = "";
    protected final List<CMIDialogVisualField> body = new ArrayList<CMIDialogVisualField>();
    protected final List<CMIDialogInputField> inputs = new ArrayList<CMIDialogInputField>();
    protected final List<CMIDialogButton> buttons = new ArrayList<CMIDialogButton>();
    protected boolean canCloseWithEscape = true;
    protected int columns = 2;

    /** A dialog for configured dialogs to fill. */
    public CMIDialog() {
    }

    /** A dialog a command builds for the sender, without title. */
    public CMIDialog(CommandSender sender) {
	this(sender, "");
    }

    /** A dialog a command builds for the sender (shown with show(sender)), with the title. */
    public CMIDialog(CommandSender sender, String title) {
	this.title = title == null ? "" : title;
    }

    public CMIDialog addText(CMIDialogText text) {
	body.add(text);
	return this;
    }

    /** A slider; the value chosen is handed on when a button is pressed. */
    public CMIDialog addNumberRangeInput(CMIDialogInputSlider slider, Consumer<Float> onValue) {
	slider.setConsumer((BiConsumer<Player, Float>) (player, value) -> onValue.accept(value));
	inputs.add(slider);
	return this;
    }

    /** A text box; the text written is handed on when a button is pressed. */
    public CMIDialog addTextInput(CMIDialogInputText input, Consumer<String> onValue) {
	input.setConsumer((BiConsumer<Player, Object>) (player, value) -> onValue.accept(String.valueOf(value)));
	inputs.add(input);
	return this;
    }

    /** A save button: the inputs' values are handed on, then onClick runs for the player. */
    public CMIDialog addSaveButton(Consumer<Player> onClick) {
	buttons.add(new CMIDialogButton(LC.info_Save.getLocale()).setSave(true).setOnClick(onClick));
	return this;
    }

    /** A button that only closes the dialog. */
    public CMIDialog addExitButton() {
	buttons.add(new CMIDialogButton(LC.info_Close.getLocale()));
	return this;
    }

    /** Shows the dialog to the sender when a player (the console sees no dialogs). */
    public void show(CommandSender sender) {
	if (sender instanceof Player)
	    show((Player) sender);
    }

    /**
     * The loaded dialog of that name; a switched-off dialog only for players holding the
     * disabled-dialog permission. Null when there is none.
     */
    public static CMICustomDialog getCustomDialog(Player player, String name) {
	if (name == null)
	    return null;
	boolean ignoreDisabled = player == null || PermissionsManager.CMIPerm.command_dialog_disabled.hasPermission(player);
	return CMI.getInstance().getDialogManager().getDialog(name, ignoreDisabled);
    }

    /**
     * The text with the variables of the dialog the player saw last, [playerName] and the like,
     * and placeholders filled in.
     */
    public static String updateVariable(Player player, String text) {
	if (text == null)
	    return null;
	if (player != null) {
	    for (Map.Entry<String, String> one : shown.getOrDefault(player.getUniqueId(), new HashMap<String, String>()).entrySet())
		text = text.replace(one.getKey(), one.getValue());
	}
	text = CMI.getInstance().getLM().updateSnd(new Snd().setSender(player).setTarget(player), text);
	return CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, text);
    }

    public static List<String> updateVariable(Player player, List<String> lines) {
	List<String> result = new ArrayList<String>();
	if (lines != null) {
	    for (String one : lines)
		result.add(updateVariable(player, one));
	}
	return result;
    }

    /** The variables the dialog starts with for that player; none unless a subclass gives some. */
    protected Map<String, String> startVariables(Player player) {
	return new HashMap<String, String>();
    }

    /** Keeps the variables a button press gave, for the next show; nothing unless a subclass keeps them. */
    protected void remember(Player player, Map<String, String> variables) {
    }

    /** The condition checks get this dialog when it is a configured one. */
    private CMICustomDialog custom() {
	return this instanceof CMICustomDialog ? (CMICustomDialog) this : null;
    }

    private static Component text(Player player, String text) {
	return LegacyComponentSerializer.legacySection().deserialize(CMIChatColor.translate(updateVariable(player, text == null ? "" : text)));
    }

    private static String key(CMIDialogInputField input, int index) {
	return input.getId() != null ? input.getId() : "input" + index;
    }

    public void show(Player player) {
	if (player == null)
	    return;
	shown.put(player.getUniqueId(), new HashMap<String, String>(startVariables(player)));

	List<DialogBody> bodyParts = new ArrayList<DialogBody>();
	for (CMIDialogVisualField one : body) {
	    if (!one.getCondition().isConditionValid(player, custom()))
		continue;
	    if (one instanceof CMIDialogText) {
		for (String line : ((CMIDialogText) one).getLines())
		    bodyParts.add(DialogBody.plainMessage(text(player, line), ((CMIDialogText) one).getWidth()));
	    } else if (one instanceof CMIDialogItem) {
		CMIDialogItem item = (CMIDialogItem) one;
		ItemStack stack = item.getItemStack();
		if (stack == null && item.getItemString() != null) {
		    Material material = Material.matchMaterial(updateVariable(player, item.getItemString()).split(":")[0]);
		    stack = material == null ? null : new ItemStack(material);
		}
		if (stack == null)
		    continue;
		DialogBody.ItemDialogBody.Builder b = DialogBody.item(stack).showTooltip(item.isTooltip()).showDecorations(item.isDecorations()).width(item.getWidth()).height(item.getHeight());
		if (item.getText() != null)
		    b.description(DialogBody.plainMessage(text(player, String.join("\n", item.getText().getLines())), item.getText().getWidth()));
		bodyParts.add(b.build());
	    }
	}

	List<DialogInput> inputParts = new ArrayList<DialogInput>();
	for (int i = 0; i < inputs.size(); i++) {
	    CMIDialogInputField one = inputs.get(i);
	    if (!one.getCondition().isConditionValid(player, custom()))
		continue;
	    Component label = text(player, one.getLabel(player));
	    String key = key(one, i);
	    if (one instanceof CMIDialogInputText) {
		CMIDialogInputText t = (CMIDialogInputText) one;
		String initial = t.getInitialText().getStringValue(player);
		int maxLength = t.getMaxLength().getIntValue(player);
		inputParts.add(DialogInput.text(key, label).width(one.getWidth()).initial(initial == null ? "" : initial).maxLength(maxLength > 0 ? maxLength : 32).build());
	    } else if (one instanceof CMIDialogInputBoolean) {
		CMIDialogInputBoolean b = (CMIDialogInputBoolean) one;
		inputParts.add(DialogInput.bool(key, label).initial(b.getInitial().getBoolValue(player)).onTrue(b.getOnTrue()).onFalse(b.getOnFalse()).build());
	    } else if (one instanceof CMIDialogInputSlider) {
		CMIDialogInputSlider s = (CMIDialogInputSlider) one;
		inputParts.add(DialogInput.numberRange(key, label, s.getStart().getFloatValue(player), s.getEnd().getFloatValue(player)).width(one.getWidth())
		    .step(s.getStep().getFloatValueNullable(player)).initial(s.getInitialValue().getValue() == null ? null : s.getInitialValue().getFloatValueNullable(player)).build());
	    } else if (one instanceof CMIDialogInputSingletons) {
		inputParts.add(DialogInput.singleOption(key, label, ((CMIDialogInputSingletons) one).getEntries(player, null, custom())).width(one.getWidth()).build());
	    }
	}

	List<ActionButton> buttonParts = new ArrayList<ActionButton>();
	for (CMIDialogButton one : buttons) {
	    if (!one.getCondition().isConditionValid(player, custom()))
		continue;
	    DialogAction action;
	    String value = updateVariable(player, one.getCustomActionValue());
	    if (one.getType() == CMIDialogButtonType.URL && value != null)
		action = DialogAction.staticAction(ClickEvent.openUrl(value));
	    else if (one.getType() == CMIDialogButtonType.SUGGESTION && value != null)
		action = DialogAction.staticAction(ClickEvent.suggestCommand(value));
	    else
		action = DialogAction.customClick((response, audience) -> press(player, one, response), ClickCallback.Options.builder().uses(1).build());
	    buttonParts.add(ActionButton.create(text(player, one.getLabel()), one.getTooltip() == null ? null : text(player, one.getTooltip()), one.getWidth(), action));
	}

	DialogBase base = DialogBase.builder(text(player, title)).body(bodyParts).inputs(inputParts).canCloseWithEscape(canCloseWithEscape).build();
	player.showDialog(Dialog.create(factory -> factory.empty().base(base).type(DialogType.multiAction(buttonParts).columns(columns).build())));
    }

    /** A button was pressed: the input values become variables, then the button does its part. */
    @SuppressWarnings("unchecked")
    private void press(Player player, CMIDialogButton button, DialogResponseView response) {
	Map<String, String> vars = new HashMap<String, String>(shown.getOrDefault(player.getUniqueId(), new HashMap<String, String>()));
	for (int i = 0; i < inputs.size(); i++) {
	    CMIDialogInputField one = inputs.get(i);
	    Object value = response.payload().get(key(one, i));
	    if (value == null)
		continue;
	    String text = String.valueOf(value);
	    if (value instanceof Boolean && one instanceof CMIDialogInputBoolean)
		text = (Boolean) value ? ((CMIDialogInputBoolean) one).getOnTrue() : ((CMIDialogInputBoolean) one).getOnFalse();
	    else if (value instanceof Float && (Float) value == Math.floor((Float) value))
		text = String.valueOf(((Float) value).intValue());
	    if (one.getId() != null)
		vars.put("[" + one.getId() + "]", text);
	    if (one.getConsumer() != null)
		((java.util.function.BiConsumer<Player, Object>) one.getConsumer()).accept(player, value);
	}
	shown.put(player.getUniqueId(), vars);
	remember(player, vars);
	if (button.getOnClick() != null)
	    button.getOnClick().accept(player);
	if (button.getAction() != null)
	    button.getAction().perform(this, player);
    }

    /** Forgets the variables of the dialog the player saw last. */
    public static void forget(UUID uuid) {
	shown.remove(uuid);
    }
}

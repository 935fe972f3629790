// Stand-in for Psi's API: a registry of four pieces (a trick, a selector, an operator and a
// constant) in two groups. Every piece is enabled, and the stand-in's players have researched all.
package vazkii.psi.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import vazkii.psi.api.spell.EnumPieceType;
import vazkii.psi.api.spell.SpellParam;
import vazkii.psi.api.spell.SpellPieceGroup;
import vazkii.psi.api.spell.SpellPieceType;

public final class PsiAPI {
    /**
     * A sorted map of piece types by id here, while Psi keeps a registry of piece classes.
     */
    public static final Map<ResourceLocation, SpellPieceType> SPELL_PIECE_REGISTRY = new TreeMap<>();
    private static final Map<ResourceLocation, SpellPieceGroup> GROUPS = new TreeMap<>();

    static {
        register("trick_debug", EnumPieceType.TRICK, null, new SpellParam<>("psi.spellparam.target", false));
        register("selector_caster", EnumPieceType.SELECTOR, Player.class);
        register("operator_sum", EnumPieceType.OPERATOR, Double.class,
                new SpellParam<>("psi.spellparam.number1", false), new SpellParam<>("psi.spellparam.number2", false),
                new SpellParam<>("psi.spellparam.number3", true));
        register("constant_number", EnumPieceType.CONSTANT, Double.class);
        GROUPS.put(ResourceLocation.parse("psi:tutorial_1"), new SpellPieceGroup(
                List.of(ResourceLocation.parse("psi:trick_debug"), ResourceLocation.parse("psi:selector_caster"))));
        GROUPS.put(ResourceLocation.parse("psi:numbers_intro"), new SpellPieceGroup(
                List.of(ResourceLocation.parse("psi:operator_sum"), ResourceLocation.parse("psi:constant_number"))));
    }

    private PsiAPI() {
    }

    private static void register(String name, EnumPieceType type, Class<?> evaluationType, SpellParam<?>... params) {
        ResourceLocation id = new ResourceLocation("psi", name);
        SPELL_PIECE_REGISTRY.put(id, new SpellPieceType(id, type, evaluationType, List.of(params)));
    }

    public static Optional<Holder.Reference<SpellPieceGroup>> getPieceGroup(RegistryAccess registries,
                                                                            ResourceLocation piece) {
        return GROUPS.entrySet().stream().filter(group -> group.getValue().pieces().contains(piece))
                .map(group -> new Holder.Reference<>(new ResourceKey<SpellPieceGroup>(group.getKey()), group.getValue()))
                .findFirst();
    }

    public static boolean isPieceEnabled(RegistryAccess registries, ResourceLocation piece) {
        return SPELL_PIECE_REGISTRY.containsKey(piece);
    }

    public static boolean isPieceLocked(Player player, RegistryAccess registries, ResourceLocation piece) {
        return false;
    }
}

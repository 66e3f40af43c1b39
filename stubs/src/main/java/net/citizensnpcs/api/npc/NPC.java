// Stand-in for the Citizens API (no registry here serves it): an NPC, known by its id.
package net.citizensnpcs.api.npc;

public interface NPC {

    int getId();
}

package ai.resourcepack.engine3d.runtime.platform;

/** A* node, block-aligned: y is the foot block the walker stands in. */
record Node(int x, int y, int z) {}

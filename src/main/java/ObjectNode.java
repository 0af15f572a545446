/**
 * Game object kept in three structures while active: a doubly linked list sorted by getDepth(), a
 * chain in one grid cell linked by handles, and handleTable.
 */
public class ObjectNode {

	// True while the node is linked into the depth-ordered list.
	public boolean active;
	// Next node in the depth-ordered list.
	public ObjectNode next;
	// Previous node in the depth-ordered list.
	public ObjectNode prev;
	// Packed world position.
	public long position;
	// Negated index of this node in handleTable.
	public byte handle;
	// Handle of the next node in the same grid cell, 0 if there is none.
	public byte cellLink;
	public int type;

	// Spatial grid of 7x9 cells, indexed as (y * 7 + x).
	// Each entry holds the handle of the first node in that cell; 0 = empty.
	public static byte[] cellHandles;

	// Nodes by handle. Slot 0 is never handed out.
	private static ObjectNode[] handleTable = new ObjectNode[65];

	// Next handle to try when registering a node.
	private static byte nextHandle = 1;

	// Number of registered nodes.
	public static int count;

	// First node of the depth-ordered list.
	public static ObjectNode head;

	public boolean dirty;

	// Three slots, -1 when empty.
	public int[] slotStates = new int[3];

	public int sequence = 1;

	// Results of countSlots(): slots holding another value than 0 or -1, and slots holding 0.
	public static int occupiedSlots;
	public static int freeSlots;

	private static boolean initialized = false;

	// Fixed-point conversions with 12 fractional bits.
	public static final int cellToWorld(int cellIndex) {
		// One cell index step is 1 << 12 world units here, so cell 3 gives 12288.
		return cellIndex << 4 << 8;
	}

	public static final int worldToCell(int pos) {
		return pos >> 4 >> 8;
	}

	// World coordinate to grid cell, one cell lower for negative coordinates.
	public static final int worldToCellFloor(int pos) {
		if (pos >= 0) {
			// Cells here span 262144 (1 << 18) world units, so 600000 gives cell 2.
			return pos / 262144;
		}
		// Integer division truncates toward zero, so -1 / 262144 is 0 and the subtraction yields
		// cell -1.
		return pos / 262144 - 1;
	}

	// Position relative to the grid origin.
	public static final int gridX(long pos) {
		return worldToCell(GameEngine.unpackX(pos)) - GameEngine.gridOriginX;
	}

	public static final int gridY(long pos) {
		return worldToCell(GameEngine.unpackY(pos)) - GameEngine.gridOriginY;
	}

	private static final byte readCell(int x, int y) {
		return cellHandles[y * 7 + x];
	}

	private static final void writeCell(int x, int y, byte handle) {
		cellHandles[y * 7 + x] = handle;
	}

	// Hands out the next free handle, cycling through 1..64.
	private static final void register(ObjectNode node) {
		while (handleTable[nextHandle] != null) {
			nextHandle++;
			// Wraps past the last table slot, 64. The loop only ends once a slot in 1..64 is free,
			// which makeRoom ensures.
			if (nextHandle == 65) {
				nextHandle = 1;
			}
		}
		handleTable[nextHandle] = node;
		// Stored negated, so live handles are -1..-64 and any value >= 0 means no node.
		node.handle = (byte) -nextHandle;
	}

	private static final void unregister(ObjectNode node) {
		handleTable[-node.handle] = null;
	}

	// Destroys every linked node.
	public static final void destroyAll() {
		while (head != null) {
			// destroy() unlinks the head, so each pass moves on to the next node.
			head.destroy(true);
		}
	}

	public static final ObjectNode findByHandle(byte handle) {
		// Handle 0 reads slot 0, which stays null.
		return handleTable[-handle];
	}

	// Whether the position lies within the view bounds widened by pad.
	public static final boolean isInBounds(long pos, int pad) {
		int x;
		if ((x = GameEngine.unpackX(pos)) < GameEngine.viewLeft - pad || x >= GameEngine.viewRight + pad) {
			return false;
		}
		int y;
		if ((y = GameEngine.unpackY(pos)) < GameEngine.viewTop - pad || y >= GameEngine.viewBottom + pad) {
			return false;
		}
		return true;
	}

	// Whether the position lies within the 7x9 cell map.
	public static final boolean isOnMap(long pos) {
		int x = GameEngine.unpackX(pos);
		int y = GameEngine.unpackY(pos);
		// 1835008 = 7 * 262144 and 2359296 = 9 * 262144, the grid size in world units.
		if (x < 0 || x >= 1835008 || y < 0 || y >= 2359296) {
			return false;
		}
		return true;
	}

	public static final boolean isValidCell(int cx, int cy) {
		if (cx < 0 || cx >= 7 || cy < 0 || cy >= 9) {
			return false;
		}
		return true;
	}

	public static final void add(ObjectNode node) {
		// makeRoom() runs first so a handle can be freed. register() precedes placeInCell()
		// because the cell stores the new handle.
		makeRoom();
		register(node);
		count++;
		placeInCell(node);
		insertSorted(node, null, head);
		node.activate();
	}

	public static final void remove(ObjectNode node) {
		// The cell chain is walked through findByHandle, so the node must leave it before its
		// handle is freed.
		removeFromCell(node, node.getCellX(), node.getCellY());
		unregister(node);
		count--;
		unlink(node);
		node.deactivate();
	}

	// Inserts the node between after and before, moving either way until the depth order holds.
	public static final void insertSorted(ObjectNode node, ObjectNode after, ObjectNode before) {
		int depth = node.getDepth();
		// A tie stops the forward walk, so a node goes in front of nodes with equal depth.
		while (before != null && before.getDepth() < depth) {
			after = before;
			before = before.getNextAlive();
		}
		while (after != null && after.getDepth() > depth) {
			before = after;
			after = after.getPrevAlive();
		}
		link(after, node);
		link(node, before);
		// Only a node with no predecessor becomes the new head.
		if (after == null) {
			head = node;
		}
	}

	public static final void unlink(ObjectNode node) {
		if (node == head) {
			head = node.getNextAlive();
		}
		link(node.getPrevAlive(), node.getNextAlive());
	}

	// Moves the node to its new grid cell if it left the cell of oldPos.
	public static final void reposition(ObjectNode node, long oldPos) {
		// These name the cell of oldPos, the chain the node is still in. The home values come from
		// the current position.
		int newX = worldToCellFloor(GameEngine.unpackX(oldPos));
		int homeCellX = node.getCellX();
		int newY = worldToCellFloor(GameEngine.unpackY(oldPos));
		int homeCellY = node.getCellY();
		if (homeCellX != newX || homeCellY != newY) {
			removeFromCell(node, newX, newY);
			placeInCell(node);
		}
	}

	private static final void link(ObjectNode prev, ObjectNode next) {
		if (prev != null) {
			prev.next = next;
		}
		if (next != null) {
			next.prev = prev;
		}
	}

	// Once 64 nodes are registered, destroys the first node in depth order unless isInputLocked()
	// holds.
	private static final void makeRoom() {
		if (count < 64) {
			return;
		}
		for (ObjectNode node = getHead(); node != null; node = node.getNextAlive()) {
			if (!isInputLocked()) {
				node.destroy(true);
				return;
			}
		}
	}

	// Pushes the node onto the front of its cell chain.
	private static final void placeInCell(ObjectNode node) {
		int cx = node.getCellX();
		int cy = node.getCellY();
		// Takes the previous first handle, which is 0 when the cell was empty.
		node.cellLink = readCell(cx, cy);
		writeCell(cx, cy, node.handle);
	}

	// Unlinks the node from the chain of the given cell, which may differ from its current one.
	private static final void removeFromCell(ObjectNode node, int cx, int cy) {
		ObjectNode head;
		if ((head = getAtCell(cx, cy)) == null) {
			return;
		}
		ObjectNode prev = null;
		while (head != node && head != null) {
			prev = head;
			head = head.getNextInCell();
		}
		// The node was first in the chain, so the cell takes its successor.
		if (prev == null) {
			writeCell(cx, cy, node.cellLink);
		} else {
			prev.cellLink = node.cellLink;
		}
		node.cellLink = 0;
	}

	public static final ObjectNode getAtCell(int cx, int cy) {
		if (!isValidCell(cx, cy)) {
			return null;
		}
		byte h;
		// Values >= 0 mark an empty cell.
		if ((h = cellHandles[cy * 7 + cx]) >= 0) {
			return null;
		}
		return findByHandle(h);
	}

	public static final ObjectNode getHead() {
		return head;
	}

	public static final void tickAll() {
		for (ObjectNode node = head; node != null; node = node.getNextAlive()) {
			node.update();
		}
	}

	// Previous active node, skipping inactive ones.
	public final ObjectNode getPrevAlive() {
		if (prev == null) {
			return null;
		}
		if (prev.active) {
			return prev;
		}
		return prev.getPrevAlive();
	}

	// Next active node, skipping inactive ones.
	public final ObjectNode getNextAlive() {
		if (next == null) {
			return null;
		}
		if (next.active) {
			return next;
		}
		return next.getNextAlive();
	}

	public final int getCellX() {
		return worldToCellFloor(GameEngine.unpackX(position));
	}

	public final int getCellY() {
		return worldToCellFloor(GameEngine.unpackY(position));
	}

	public final void setPosition(long pos) {
		setPositionRaw(pos);
		// The position is stored while inactive, so only add() files the node in the list and the
		// grid.
		add(this);
	}

	// Moves the node and, while active, keeps the depth order and the grid up to date.
	public final void setPositionRaw(long pos) {
		if (position == pos) {
			return;
		}
		long old = position;
		position = pos;
		if (!active) {
			return;
		}
		reindex();
		reposition(this, old);
	}

	// Removes the node and updates the counters kept for its type.
	public final void destroy(boolean force) {
		ObjectNode removed = this;
		remove(this);

		if (type == 1) {
			Unit unit = (Unit) this;
			// Type 1 nodes are Units. laneCounts and spawnedCount always drop; the other counters
			// drop only when their condition holds.
			Unit.laneCounts[unit.lane]--;
			Unit.spawnedCount--;
			if (unit.hasSlotValue(0)) {
				Unit.releaseCount--;
			}
			if (unit.state == 13 || unit.state == 54) {
				Unit.unitCount--;
			}
			if (unit.bonusFlag) {
				Unit.bonusUnitCount--;
			}
			Renderer.removeByUid(unit.effectUid);
			return;
		}

		if (type == 8) {
			Unit.energy = -1;
			// Event 148 fires only on unforced removal while spawnedCount is positive.
			if (force || Unit.spawnedCount <= 0) {
				return;
			}
			GameEngine.playSound(148, -1, true);
			return;
		}

		if (type == 7) {
			Unit.trailCount--;
			return;
		}

		if (type == 15) {
			Unit.flyerCount--;
			return;
		}

		if (type == 13 || type == 14) {
			Unit.propCount--;
			GameEngine.onNodeRemoved(removed);
			// Event 149 or 150 fires only when the last type 13/14 node goes without force while
			// spawnedCount is positive.
			if (force || Unit.propCount != 0 || Unit.spawnedCount <= 0) {
				return;
			}
			GameEngine.playSound((type == 13 ? 149 : 150), -1, true);
			return;
		}

		if (type == 18) {
			Unit unit;
			int k;
			if (!force) {
				// The upper 16 bits of timer index the tracked arrays.
				k = (unit = (Unit) this).timer >> 16;
				GameEngine.textUnits[k] = null;
				int factor = unit.lastY >> 16;
				GameEngine.textSlots[k] = null;
				// lastY packs a factor in its upper half and a count in its lower half, so
				// 0x00030064 adds 3 * 100 = 300.
				GameEngine.addScore(factor * (unit.lastY & 0xffff));
				return;
			}
		}
	}

	public final ObjectNode getNextInCell() {
		if (cellLink >= 0) {
			return null;
		}
		return findByHandle(cellLink);
	}

	// Whether a Unit with another id in the cell of newPos collides with this node at newPos.
	public final boolean isOccupiedByOther(int id, long newPos) {
		int cx = worldToCellFloor(GameEngine.unpackX(newPos));
		int cy = worldToCellFloor(GameEngine.unpackY(newPos));
		ObjectNode head = getAtCell(cx, cy);
		while (head != null) {
			// Nodes of other types and units with the same id are skipped.
			if (head instanceof Unit && ((Unit) head).id != id) {
				if (collidesWith(head, newPos)) {
					return true;
				}
			}
			head = head.getNextInCell();
		}
		return false;
	}

	public final boolean collidesWith(ObjectNode other, long newPos) {
		if (!other.isDirty()) {
			return false;
		}
		boolean collision;
		if (collision = overlaps(other, newPos)) {
			collision = resolveInteraction(other);
		}
		return collision;
	}

	// Box test: the distance on each axis must be below half the summed sizes.
	public final boolean overlaps(ObjectNode other, long newPos) {
		if (!other.active) {
			return false;
		}
		long outerSize = getSize();
		long innerSize = other.getSize();
		int dx = GameEngine.unpackX(other.position) - GameEngine.unpackX(newPos);
		int dy = GameEngine.unpackY(other.position) - GameEngine.unpackY(newPos);
		// Sizes 20 and 10 give a gap of 15, so dx 14 overlaps and dx 15 does not.
		int minGapX = (GameEngine.unpackX(outerSize) + GameEngine.unpackX(innerSize)) / 2;
		int minGapY = (GameEngine.unpackY(outerSize) + GameEngine.unpackY(innerSize)) / 2;
		if (Math.abs(dx) >= minGapX || Math.abs(dy) >= minGapY) {
			return false;
		}
		return true;
	}

	public final void activate() {
		active = true;
		onActivate();
	}

	public final void deactivate() {
		active = false;
		prev = null;
	}

	// Reinserts the node when its depth no longer fits between its neighbours.
	public final void reindex() {
		ObjectNode prevNode = getPrevAlive();
		ObjectNode nextNode = getNextAlive();
		int depth = getDepth();
		// Nothing moves while both neighbours still fit. Otherwise the search starts from the old
		// neighbours, which keeps the walk short.
		if ((nextNode != null && nextNode.getDepth() < depth) || (prevNode != null && prevNode.getDepth() > depth)) {
			unlink(this);
			insertSorted(this, prevNode, nextNode);
		}
	}

	// Whether the type lies in the range 2..5.
	public final boolean isItem() {
		if (type < 2 || type > 5) {
			return false;
		}
		return true;
	}

	public ObjectNode(int type) {
		this.type = type;
		// Type -1 keeps clearSlot() from touching the type 1 and type 8 counters.
		resetSlots(false, -1);
	}

	public final void resetSlots(boolean countReleases, int type) {
		// All slot loops run from 2 down, so slot 2 is the first one filled and read.
		for (int i = 2; i >= 0; i--) {
			clearSlot(countReleases, i, type);
		}
	}

	public final void setSlot(boolean countReleases, int slot, int value, int type) {
		slotStates[slot] = value;
		// releaseCount counts type 1 slots holding 0, and clearSlot() reverses the increment.
		if (!countReleases || value != 0 || type != 1) {
			return;
		}
		Unit.releaseCount++;
	}

	public final void clearSlot(boolean countReleases, int slot, int type) {
		if (type == 8 && ((Unit) this).spawnCount > 0) {
			GameEngine.releaseSlot(slot);
		}
		if (countReleases) {
			int value = slotStates[slot];
			slotStates[slot] = -1;
			if (value == 0 && type == 1) {
				Unit.releaseCount--;
			}
		} else {
			slotStates[slot] = -1;
		}
	}

	public final void releaseSlots(boolean flipSymbols) {
		for (int i = 2; i >= 0; i--) {
			int value;
			if ((value = slotStates[i]) == -1) {
				continue;
			}
			// flipSymbols is passed as the flipped flag, and a Unit is spawned for every non-empty
			// slot.
			consumeSlot(value, true, flipSymbols);
		}
	}

	// Clears the first slot holding value; optionally spawns a Unit at this node for it.
	public final boolean consumeSlot(int value, boolean spawnSymbol, boolean flipped) {
		// index counts the non-empty slots passed before the match, which sets the spawned unit's
		// height.
		int index = 0;
		for (int i = 2; i >= 0; i--) {
			int state;
			if ((state = slotStates[i]) == -1) {
				continue;
			}
			if (state == value) {
				clearSlot(true, i, type);
				if (!spawnSymbol) {
					return true;
				}
				Unit unit = new Unit(flipped ? 11 : 10);
				unit.timer = value;
				unit.setPosition(position);
				unit.yPos = -getSlotOffset(index);
				if (this instanceof Unit) {
					unit.yPos += ((Unit) this).yPos;
				}
				unit.lastY = unit.yPos;
				return true;
			}
			index++;
		}
		return false;
	}

	public final void countSlots() {
		freeSlots = 0;
		occupiedSlots = 0;
		for (int i = 2; i >= 0; i--) {
			int state;
			if ((state = slotStates[i]) == 0) {
				freeSlots++;
				continue;
			}
			if (state == -1) {
				continue;
			}
			occupiedSlots++;
		}
	}

	// Value of the first non-empty slot, or -1.
	public final int firstSlot() {
		for (int i = 2; i >= 0; i--) {
			int value;
			if ((value = slotStates[i]) == -1) {
				continue;
			}
			return value;
		}
		return -1;
	}

	public final boolean hasSlotValue(int value) {
		for (int i = 2; i >= 0; i--) {
			if (slotStates[i] == value) {
				return true;
			}
		}
		return false;
	}

	// Puts value into the first empty slot, if any.
	public final void addSlot(int value) {
		for (int i = 2; i >= 0; i--) {
			if (slotStates[i] != -1) {
				continue;
			}
			setSlot(true, i, value, type);
			return;
		}
	}

	// Vertical offset of the i-th occupied slot, depending on the type.
	public final int getSlotOffset(int i) {
		int base;
		switch (type) {
		case 0: {
			base = -60;
			break;
		}
		case 1: {
			base = -62;
			break;
		}
		case 8: {
			base = -GameEngine.slotBaseHeight;
			break;
		}
		case 14: {
			// Types 14 and 16 use one offset whatever the slot index.
			return -36;
		}
		case 15: {
			base = -36;
			break;
		}
		case 16: {
			return 0;
		}
		default: {
			base = -22;
			break;
		}
		}
		// Slots stack 18 apart below a margin of 9, so type 0 with i = 1 gives -60 - 9 - 18 = -87.
		return base - 9 - i * (9 + 9);
	}

	public boolean isDirty() {
		return dirty;
	}

	public long getSize() {
		return 0L;
	}

	// Applies the interaction between types 0/1 and type 7; never reports a collision.
	public final boolean resolveInteraction(ObjectNode other) {
		// Both nodes must be dirty. The casts below assume that types 0, 1 and 7 are Units.
		if (!dirty || !other.dirty) {
			return false;
		}

		if (other.type == 0) {
			if (type == 7 && !((Unit) this).flagged) {
				Unit.attack((Unit) other, (Unit) this);
			}
			return false;
		} else if (other.type == 1) {
			if (type == 7) {
				Unit.pushBack((Unit) other, (Unit) this);
			}
			return false;
		} else if (other.type != 7) {
			return false;
		}

		if (type == 0 && !((Unit) other).flagged) {
			Unit.attack((Unit) this, (Unit) other);
		} else if (type == 1) {
			Unit.pushBack((Unit) this, (Unit) other);
		}
		return false;
	}

	public static boolean isInputLocked() {
		return false;
	}

	public void onActivate() {
		dirty = false;
	}

	// Sort key of the depth-ordered list; type 18 always goes last.
	public final int getDepth() {
		if (type == 18) {
			// Keeps type 18 after every other node. Several type 18 nodes tie with each other.
			return Integer.MAX_VALUE;
		}
		return GameEngine.unpackY(position);
	}

	public void update() {
	}

	public static void init() {
		if (initialized) {
			return;
		}
		initialized = true;

		GameEngine.initGrid();

		// A fresh table and nextHandle 1 keep slot 0 unused.
		handleTable = new ObjectNode[65];
		nextHandle = 1;
	}

	/**
	 * Leaves the class unusable until init() runs again, which restores the table and nextHandle.
	 */
	public static void reset() {
		cellHandles = null;
		handleTable = null;
		nextHandle = 0;
		count = 0;
		head = null;
		occupiedSlots = 0;
		freeSlots = 0;

		initialized = false;
	}
}

/*
 * Moves an animated character over a 24-pixel tile map held in AppCanvas, resolves its contact
 * with other nodes, scrolls the camera with it and draws its current animation frame.
 * loadFromResource (or copyFrom) fills the frame tables, and every lookup goes through
 * animations[state][frame][0], which picks a row of boxes (collision rectangles) and sprites
 * (image parts). A tick sets velocityX/velocityY through the move and jump methods, lets moveBy,
 * stepBrace, the wall checks and checkCollisions clamp or replace those velocities, and
 * applyVelocity scrolls the shared camera. Landing, falling and platform riding are tracked
 * together in airborne, airPhase, jumpIndex, holding and ready, which many methods read and reset.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Player {
	public Image image = null;
	/**
	 * Four shorts per entry, read in file order and passed unchanged as the four region values
	 * after the image to AppCanvas.drawRegion.
	 */
	public short[][] regions = null;
	/**
	 * Eight bytes per frame: bytes 0-3 are the body box corners (x0, y0, x1, y1) relative to the
	 * position, and bytes 4-7 are the attack box in the same layout; widths and heights are corner
	 * differences.
	 */
	public byte[][] boxes = null;
	/**
	 * Per frame, the list of image parts: byte 0 indexes regions, bytes 1 and 2 are the draw
	 * offset, and byte 3 selects the transform.
	 */
	public byte[][][] sprites = null;
	/**
	 * Four bytes read for each animation, paired by index with animations.
	 */
	public byte[][] zones = null;
	/**
	 * Indexed [state][frame]; byte 0 of each entry is the frame index into boxes and sprites, so
	 * state must stay below animations.length.
	 */
	public byte[][][] animations = null;

	/**
	 * While true, updateCamera and setViewState change nothing, so the animation and the
	 * invulnerability countdown both stop.
	 */
	private static boolean frozen = false;

	/**
	 * Value 2 selects the same states (8, 6) as the negative-x moves, and value 3 the ones (9, 7)
	 * used by the positive-x moves, in stepJump and dropOff.
	 */
	public byte facing = 3;
	/**
	 * Compared with state in setViewState to detect a state change and restart the animation.
	 */
	private int prevState = 0;
	public int state = 0, viewX = 0, viewY = 0;
	/**
	 * -1 while standing; 0 once the character starts falling or its ascent has ended.
	 */
	public int airPhase = -1;
	/**
	 * 1 for negative-x movement, 2 for positive-x, 3 after beginDescent, 0 once landed on a node;
	 * the wall checks only test the side this points to.
	 */
	public int moveIntent = 0;
	/**
	 * Counts the ascent down through AppCanvas.jumpSpeeds; each rising tick uses
	 * jumpSpeeds[jumpIndex] as upward speed, and 0 means the ascent is over.
	 */
	public int jumpIndex = 0;
	public int health = 0;
	/**
	 * stateTicks counts airborne ticks; below 18 the air speed is 8, from 18 on it is 4, and wall
	 * stops set it to 30 so the slower speed applies.
	 */
	public int stateTicks = 0, jumpIndex2 = 0;
	public int score = 0;
	/**
	 * Starts at 90 and is incremented by defeat.
	 */
	public int kills = 90;
	public int combo = 0;
	public int rank = 0;
	public int ticks = 0, frame = 0;
	public byte grabDir = 0;
	public byte variant = 0;
	public int delay = 0;
	public int lastCell = 0;
	public byte cooldown = 0;
	public int spin = 0;
	public int groundOffset = 0;
	public int maxHealth = 0;
	/**
	 * Set to 30 by takeDamage and counted down in updateCamera and tickAndCenter; invulnerable
	 * stays true until it reaches 0.
	 */
	public int invulnTimer = 0;
	/**
	 * posX/posY are map coordinates; screen coordinates are these minus viewX/viewY.
	 */
	public int posX, posY, homeX, homeY;
	public int velocityX = 0;
	public int velocityY = 0;
	public int extent;
	public final void setHome(int x, int y) {
		homeX = x;
		homeY = y;
	}
	public boolean enabled   = true;
	public boolean airborne = false;
	public boolean ready    = true;
	/**
	 * True while standing on another node's sprite; that sprite's holding flag is set at the same
	 * time and both are cleared together.
	 */
	public boolean holding  = false;
	public boolean sliding  = false;
	public boolean stuck    = false;
	/**
	 * Cleared when a wall or ceiling stops the character; while false, scrolling does not change
	 * AppCanvas.bankX or scrollSteps.
	 */
	public boolean canScroll = true;
	public boolean visible  = true;
	public boolean charging = false;
	public boolean braced   = false;
	public int mode = 0;
	public boolean knockedBack = false;
	public boolean invulnerable = false;
	public byte flag = 0;
	public byte kind = 0;
	/**
	 * Both boxes are created by buildBodyBox/buildAttackBox and later moved in place by the update
	 * methods, so one of the build methods must run first.
	 */
	public Rect bodyBox;
	public Rect hitBox;
	/** 碰撞体所需要的侦测点 */
	private boolean isBlocked(int x, int y) {
		// Probes one pixel below y in 24-pixel cells; points outside the map read as flag 0, so
		// they never block.
		int cellFlag = 0;
		int row = (y + 1) / 24;
		int col = x / 24;
		if (row >= 0 && row < AppCanvas.map.mapHeight / 24 && col >= 0 && col < AppCanvas.map.mapWidth / 24)
			cellFlag = AppCanvas.map.getFlag(row, col);

		// 无障碍 或 不是片底板
		if (cellFlag == 0) return false; // 0为空 可走
		if (cellFlag > 0) { // 地形块 包含单向
			// Only flag 1 blocks, and only in the lower half of its cell: for y = 40, row = 41 /
			// 24 = 1 and 40 - 24 = 16 >= 12, so it blocks; blocking also marks the character as
			// landed.
			if (cellFlag == 1) { // 单向平板，落在下半格时才算站上
				if (y - row * 24 < 12) return false;
				else {
					airPhase = -1; // 走到单向版上，空中阶段设为-1,表示未起飞
					airborne = false;
					return true;
				}
			}
			return false;
		}
		return false;
	}
	/** 跳或飞 */
	public final void stepJump() {
		// 不是在空中
		if (!airborne) {
			return;
		}

		// 站在移动平台上
		if (holding) {
			return;
		}

		// 空中状态计数
		stateTicks++;

		// When the ascent counter has run out, the character switches to its falling state instead
		// of rising further and airPhase leaves -1.
		if (jumpIndex == 0) {
			if (facing == 2) {
				setState(8);
			} else if (facing == 3) {
				setState(9);
			}

			if (airPhase == -1) {
				airPhase = 0;
			}

			return;
		}

		// 没有到最高点时上升
		velocityY = -AppCanvas.jumpSpeeds[jumpIndex];
		jumpIndex--;
	}

	/** 碰撞体所需要的侦测点 */
	private boolean blockedAt(int x, int y) {
		// Tests three points 4 pixels apart around the offset; since isBlocked clears airborne on
		// a hit, this probe can also land the character.
		if (isBlocked(posX + x, posY + y)) return true;
		if (isBlocked(posX + x - 4, posY + y)) return true;
		if (isBlocked(posX + x + 4, posY + y)) return true;
		return false;
	}
	public final void checkCollisions(int dx, int dy, int screenMode) {

		// Only screen mode 0 runs node collisions.
		if (screenMode != 0) return;
		// Walks the AppCanvas node list, skipping nodes whose sprite lies outside a margin around
		// the screen (x between -40 and 280, y between -80 and 360).
		for (Node node = AppCanvas.firstNode; node != null; node = node.next) {
			if (node.sprite.getScreenX() < 280 && node.sprite.getScreenX() > -40) {
				if (node.sprite.getScreenY() < 360 && node.sprite.getScreenY() > -80) {
					// Both boxes of the node and the player's body box are refreshed from current
					// positions before any test.
					node.sprite.updateBodyBox();
					node.sprite.updateAttackBox();
					updateBodyBox();

					// In modes 3, 6 and 7 any platform hold is dropped before the tests, so the
					// character no longer rides that node.
					if (mode == 3 || mode == 6 || mode == 7) {
						if (node.sprite.holding) {
							node.sprite.holding = false;
							holding = false;
						}
					}

					// First test: the player's body shifted by (dx, dy) against the node's attack
					// box; a node of type 4, 5 or 6 can also match the body test below, but the
					// first hit sets invulnerable, so the second is skipped.
					if (bodyBox.intersectsAt(node.sprite.hitBox, dx, dy)) {
						switch (node.type) {
							case 4:
								if (!invulnerable) reboundFrom(node);
								break;
							case 5:
								if (!invulnerable) contactTop(node, dx, dy);
								break;
							case 6:
								if (!invulnerable) contactSide(node, dx, dy);
								break;
						}
					}

					// Second test: horizontal overlap only, used by the node types the character
					// can stand on.
					if (bodyBox.overlapsHorizontally(node.sprite.bodyBox, dx)) {
						switch (node.type) {
							case 11:
								grabOrStrike(node, dx);
								break;
							case 12:
								grabTarget(node, dx);
								break;
							case 14:
								contactIfEnabled(node, dx, dy);
								break;
							case 18:
								contactGuarded(node, dx, dy);
								break;
							case 26:
								contactIfActive(node, dx, dy);
								break;
							case 27:
								contactBlunt(node, dx, dy);
								break;
							case 28:
								contactPlain(node, dx, dy);
								break;
							case 53:
								contactAt(node, dx, dy);
								break;
						}
					}

					// Third test: body against body, for stomping, pickups, messages and defeats.
					if (bodyBox.intersectsAt(node.sprite.bodyBox, dx, dy)) {
						switch (node.type) {
							case 0:
								if (!invulnerable) stompWithReward(node);
								break;
							case 1:
								if (!invulnerable) stompDefault(node);
								break;
							case 2:
								if (!invulnerable) stompLight(node);
								break;
							case 3:
								if (!invulnerable) stompHeavy(node);
								break;
							case 4:
								if (!invulnerable) reboundFrom(node);
								break;
							case 5:
								if (!invulnerable) contactTop(node, dx, dy);
								break;
							case 6:
								if (!invulnerable) contactSide(node, dx, dy);
								break;
							case 15:
								showPickupMessage(node);
								break;
							case 22:
								if (!invulnerable) pickUp(node);
								break;
							case 61:
								if (!invulnerable) defeat(node);
								break;
						}
					}

					// 走出平台范围时脱离平台并开始下落
					if (node.sprite.holding && !airborne && (bodyBox.x + dx < node.sprite.bodyBox.x - bodyBox.width || bodyBox.x + dx > node.sprite.bodyBox.x + node.sprite.bodyBox.width)) {
						holding = false;
						node.sprite.holding = false;
						airPhase = 0;
						airborne = true;
						jumpIndex = 0;
					}

					// Below stage 8, riding a node also moves the camera; a moving node passes its
					// velocityX to the player except in modes 1 and 2 and for node types 14 and
					// 26.
					if (AppCanvas.stage < 8) {
						if (node.sprite.holding && bodyBox.overlapsHorizontally(node.sprite.bodyBox, velocityX)) {
							if (node.sprite.velocityX != 0 && mode != 1 && mode != 2 && node.type != 14 && node.type != 26) {
								velocityX = node.sprite.velocityX;
							}

							// The camera is clamped to [0, mapWidth - 240], so a 240-pixel-wide
							// view never leaves the map.
							AppCanvas.map.cameraX += velocityX;
							if (AppCanvas.map.cameraX > AppCanvas.map.mapWidth - 240) AppCanvas.map.cameraX = AppCanvas.map.mapWidth - 240;
							if (AppCanvas.map.cameraX < 0) AppCanvas.map.cameraX = 0;

							if (velocityX > 0) {
								if (canScroll) {
									AppCanvas.bankX++;
									AppCanvas.scrollSteps++;
								}
							} else if (velocityX < 0) {
								if (canScroll) {
									AppCanvas.bankX--;
									AppCanvas.scrollSteps--;
								}
							}
							viewX = AppCanvas.map.cameraX;
							if (AppCanvas.backMap != null) {
								AppCanvas.backMap.cameraX += velocityX;
								if (AppCanvas.backMap.cameraX > AppCanvas.backMap.mapWidth - 240) AppCanvas.backMap.cameraX = AppCanvas.backMap.mapWidth - 240;
								if (AppCanvas.backMap.cameraX < 0) AppCanvas.backMap.cameraX = 0;
							}
						}
						// The node's vertical speed moves only the main map camera; velocityY is
						// zeroed right after, so the player's own vertical speed does not
						// accumulate it.
						if (node.sprite.holding && bodyBox.overlapsHorizontally(node.sprite.bodyBox, velocityX)) {
							velocityY = node.sprite.velocityY;
							AppCanvas.map.cameraY += velocityY;
							velocityY = 0;
							if (AppCanvas.map.cameraY > AppCanvas.map.mapHeight - 320) AppCanvas.map.cameraY = AppCanvas.map.mapHeight - 320;
							viewY = AppCanvas.map.cameraY;
							if (AppCanvas.backMap != null) {
								AppCanvas.backMap.cameraY += velocityY;
								if (AppCanvas.backMap.cameraY > AppCanvas.backMap.mapHeight - 320) AppCanvas.backMap.cameraY = AppCanvas.backMap.mapHeight - 320;
								if (AppCanvas.backMap.cameraY < 0) AppCanvas.backMap.cameraY = 0;
							}
						}
					}
				}
			}
		}
	}
	private void contactAt(Node node, int dx, int dy) {
		grabOrStrike(node, dx);
	}
	private void contactSide(Node node, int dx, int dy) {
		reboundFrom(node);
	}
	private void contactTop(Node node, int dx, int dy) {
		reboundFrom(node);
	}
	// 功能：受伤并被弹开
	private void reboundFrom(Node node) {
		// Takes one damage point and is pushed away from the node: at equal x the push is toward
		// negative x (state 19, speed -6).
		if (!node.sprite.enabled) return;
		takeDamage(1);
		charging = false;
		braced = false;
		if (bodyBox.x <= node.sprite.bodyBox.x) {
			setState(19);
			velocityX = -6;
		} else if (bodyBox.x > node.sprite.bodyBox.x) {
			setState(18);
			velocityX = 6;
		}
		knockedBack = true;
	}
	// 功能：从上方踩中时对方进入状态5或13，否则受伤弹开
	private void stompHeavy(Node node) {
		if (!node.sprite.enabled) return;
		// A node already in state 5 or 13 is ignored.
		if (node.sprite.state == 5 || node.sprite.state == 13) return;
		// 头顶
		if (bodyBox.y + bodyBox.height < node.sprite.bodyBox.y + 10 && airborne && velocityY > 0) {
			node.sprite.velocityX = 0;
			if (node.sprite.grabDir == 1) {
				node.sprite.setState(5);
			} else if (node.sprite.grabDir == 0) {
				node.sprite.setState(13);
			}
			velocityY = -6;
			return;
		}
		// Otherwise, if the next step would bring the player's bottom below the node top, the
		// player takes damage and is knocked back as in reboundFrom.
		if (bodyBox.y + bodyBox.height + velocityY > node.sprite.bodyBox.y) {
			takeDamage(1);
			charging = false;
			braced = false;
			if (bodyBox.x <= node.sprite.bodyBox.x) {
				setState(19);
				velocityX = -6;
			} else if (bodyBox.x > node.sprite.bodyBox.x) {
				setState(18);
				velocityX = 6;
			}
			knockedBack = true;
		}
	}
	// 功能：从上方踩中时对方进入状态1或3，否则受伤弹开
	private void stompLight(Node node) {
		if (!node.sprite.enabled) return;
		// Acts only on nodes in state 0 or 2; a stomp puts the node in state 1 or 3 according to
		// its grabDir.
		if (node.sprite.state == 0 || node.sprite.state == 2) {
			// 头顶
			if (bodyBox.y + bodyBox.height < node.sprite.bodyBox.y + 10 && airborne && velocityY > 0) {
				node.sprite.velocityX = 0;
				if (node.sprite.grabDir == 1) {
					node.sprite.setState(1);
				} else if (node.sprite.grabDir == 0) {
					node.sprite.setState(3);
				}
				velocityY = -6;
				return;
			}
			if (bodyBox.y + bodyBox.height + velocityY > node.sprite.bodyBox.y) {
				takeDamage(1);
				charging = false;
				braced = false;
				if (bodyBox.x <= node.sprite.bodyBox.x) {
					setState(19);
					velocityX = -6;
				} else if (bodyBox.x > node.sprite.bodyBox.x) {
					setState(18);
					velocityX = 6;
				}
				knockedBack = true;
			}
		}
	}
	// 功能：从上方踩中时对方进入状态1或3，否则受伤弹开
	private void stompDefault(Node node) {
		if (!node.sprite.enabled) return;
		// Same rules as stompLight.
		if (node.sprite.state == 0 || node.sprite.state == 2) {
			// 头顶
			if (bodyBox.y + bodyBox.height < node.sprite.bodyBox.y + 10 && airborne && velocityY > 0) {
				node.sprite.velocityX = 0;
				if (node.sprite.grabDir == 1) {
					node.sprite.setState(1);
				} else if (node.sprite.grabDir == 0) {
					node.sprite.setState(3);
				}
				velocityY = -6;
				return;
			}
			if (bodyBox.y + bodyBox.height + velocityY > node.sprite.bodyBox.y) {
				takeDamage(1);
				charging = false;
				braced = false;
				if (bodyBox.x <= node.sprite.bodyBox.x) {
					setState(19);
					velocityX = -6;
				} else if (bodyBox.x > node.sprite.bodyBox.x) {
					setState(18);
					velocityX = 6;
				}
				knockedBack = true;
			}
		}
	}
	// 功能：对方被弹开时不接触
	private void contactGuarded(Node node, int dx, int dy) {
		// A node that is itself knocked back cannot be stood on.
		if (node.sprite.knockedBack) return;
		grabOrStrike(node, dx);
	}
	private void contactPlain(Node node, int dx, int dy) {
		grabOrStrike(node, dx);
	}
	private void contactBlunt(Node node, int dx, int dy) {
		grabOrStrike(node, dx);
	}
	// 功能：拾取（对方处于状态0且重叠时）
	private void pickUp(Node node) {
		if (!node.sprite.enabled) return;
		// Requires an unshifted overlap as well; the node moves to state 2 with its stateTicks set
		// to 7.
		if (node.sprite.state == 0 && node.sprite.bodyBox.intersects(bodyBox)) {
			node.sprite.setState(2);
			node.sprite.stateTicks = 7;
		}
	}
	// 功能：有条件接触（对方已启用且可见时才触发接触）
	private void contactIfActive(Node node, int dx, int dy) {
		if (!node.sprite.enabled || !node.sprite.visible) { return; }
		grabOrStrike(node, dx);
	}

	// 功能：有条件接触（对方已启用且可见时才触发接触）
	private void contactIfEnabled(Node node, int dx, int dy) {
		if (!node.sprite.enabled || !node.sprite.visible) return;
		grabOrStrike(node, dx);
	}
	// 功能：击败对方
	private void defeat(Node node) {
		if (!node.sprite.enabled) return;
		kills++;
		node.sprite.disable();
	}
	// 功能：只显示一次通知信息
	private static void showPickupMessage(Node node) {
		// node.state works as a shown-once flag, so each node shows its message at most once; the
		// text is the node's grabDir as a decimal number.
		if (node.state != 0) return;
		node.state = 1;
		AppCanvas.showingMessage = true;
		AppCanvas.showMessage(5, 2, 208, 45, new StringBuffer()
				.append(node.sprite.grabDir).toString());
	}
	// 功能：下落时站到对方上面
	private void grabTarget(Node node, int dx) {
		if (!node.sprite.enabled) return;
		if (!node.sprite.visible) return;
		// posY + velocityY > posY holds only while falling; landing happens once the next y
		// reaches the node top: top 200, posY 195, velocityY 6 gives 201 >= 200, and the player is
		// placed at y 205.
		if (posY + velocityY > posY && posY <= node.sprite.bodyBox.y + node.sprite.bodyBox.height) {
			if (posY + velocityY >= node.sprite.bodyBox.y) {
				resetMotion();
				jumpIndex = 0;
				if (moveIntent == 1 && velocityX == 0) {
					setState(2);
				} else if (moveIntent == 2 && velocityX == 0) {
					setState(3);
				}
				velocityX = dx;
				velocityY = 0;
				moveIntent = 0;
				node.sprite.holding = true;
				holding = true;
				grabDir = node.sprite.grabDir;
				int oldY = posY;
				setPosition(posX, node.sprite.bodyBox.y + 5);
				// In stage 8, if the landing moved the player and the player is low on the screen
				// (y > 180), the camera moves by the same distance, top + 5 - oldY.
				if (AppCanvas.stage == 8 && oldY != node.sprite.bodyBox.y + 5
						&& getScreenY() > 180) {
					if (posY > node.sprite.bodyBox.y + 5) {
						AppCanvas.map.cameraY += oldY - node.sprite.bodyBox.y - 5;
					} else {
						AppCanvas.map.cameraY += node.sprite.bodyBox.y + 5
								- oldY;
					}

					viewY = AppCanvas.map.cameraY;
				}
			}
		}
	}

	// 功能：站在对方上面（已站上时保持，下落时落上去）
	private void grabOrStrike(Node node, int dx) {

		if (!node.sprite.enabled) return;
		if (!node.sprite.visible) return;
		// A node that is already ridden snaps the player back onto it on every check and copies
		// this call's dx into velocityX.
		if (node.sprite.holding) {
			jumpIndex = 0;
			if (moveIntent == 1 && velocityX == 0) {
				setState(2);
			} else if (moveIntent == 2 && velocityX == 0) {
				setState(3);
			}
			resetMotion();
			velocityX = dx;
			velocityY = 0;
			moveIntent = 0;
			holding = true;
			node.sprite.holding = true;
			grabDir = node.sprite.grabDir;
			setPosition(posX, node.sprite.bodyBox.y + 5);
		}
		// Then the same falling-landing test as grabTarget runs; landing on a type 27 node also
		// resets that node's cooldown.
		if (posY + velocityY > posY && posY <= node.sprite.bodyBox.y + node.sprite.bodyBox.height) {
			if (posY + velocityY >= node.sprite.bodyBox.y) {
				if (node.type == 27) {
					node.sprite.cooldown = 0;
				}
				jumpIndex = 0;
				if (moveIntent == 1 && velocityX == 0) {
					setState(2);
				} else if (moveIntent == 2 && velocityX == 0) {
					setState(3);
				}
				resetMotion();
				velocityX = dx;
				velocityY = 0;
				moveIntent = 0;
				holding = true;
				node.sprite.holding = true;
				grabDir = node.sprite.grabDir;
				int oldY = posY;
				setPosition(posX, node.sprite.bodyBox.y + 5);
				if (AppCanvas.stage == 8 && oldY != node.sprite.bodyBox.y + 5
						&& getScreenY() > 180) {
					if (posY > node.sprite.bodyBox.y + 5) {
						AppCanvas.map.cameraY += oldY - node.sprite.bodyBox.y - 5;
					} else {
						AppCanvas.map.cameraY += node.sprite.bodyBox.y + 5
								- oldY;
					}

					viewY = AppCanvas.map.cameraY;
				}
			}
		}
	}
	// 功能：踩中对方并计数，否则受伤弹开
	private void stompWithReward(Node node) {
		if (!node.sprite.enabled) {
			return;
		}
		// Same stomp rules as stompLight, and a stomp also increments AppCanvas.stompCounts at the
		// node's facing when that facing is positive.
		if (node.sprite.state == 0 || node.sprite.state == 2) {
			// 头顶
			if (bodyBox.y + bodyBox.height < node.sprite.bodyBox.y + 10
					&& airborne && velocityY > 0) {
				node.sprite.velocityX = 0; // 防滑
				if (node.sprite.facing > 0) {
					AppCanvas.stompCounts[node.sprite.facing]++;
				}
				if (node.sprite.grabDir == 1) {
					node.sprite.setState(1);
				} else if (node.sprite.grabDir == 0) {
					node.sprite.setState(3);
				}
				velocityY = -6;
				return;
			}
			if (bodyBox.y + bodyBox.height + velocityY > node.sprite.bodyBox.y) {
				takeDamage(1);
				charging = false;
				braced = false;
				if (bodyBox.x <= node.sprite.bodyBox.x) {
					setState(19);
					velocityX = -6;
				} else if (bodyBox.x > node.sprite.bodyBox.x) {
					setState(18);
					velocityX = 6;
				}
				knockedBack = true;
			}
		}
	}

	public final void snapToWall(int y, int dx, int dy) {

		int cellFlag = 0, row = 0, col = 0;

		// 与单向地板靠左墙壁碰撞
		canScroll = true;

		// Checks the cell ahead of the box's leading edge on the positive-x side; a wall counts
		// only when this cell and the cell above it are both flag 1.
		row = y / 24;
		col = (bodyBox.x + bodyBox.width + dx) / 24;
		if (row >= 0 && row < AppCanvas.map.mapHeight / 24 && col >= 0 && col < AppCanvas.map.mapWidth / 24) {
			cellFlag = AppCanvas.map.getFlag(row, col);
		}
		if (cellFlag == 1) {
			// 是在平板上
			if (AppCanvas.map.getFlag(row - 1, col) == 1) {
				// The speed is cut so the edge stops 2 pixels short of the cell: box edge 70, dx 6
				// gives col 3 (x 72) and velocityX = 6 - (76 - 72) - 2 = 0.
				velocityX = dx - (bodyBox.x + bodyBox.width + dx - col
						* 24) - 2;
				stateTicks = 30;
				canScroll = false;
				// A point in the lower half of the wall cell also lands the character on its
				// surface, at row * 24 + 11.
				if (y >= row * 24 + 12) {
					if (dy != 0) {
						dy = row * 24 + 11 - posY;
					}
					resetMotion();
					holding = false;
					velocityY = dy;
				}
			}
		}

		// 与单向地板靠右墙壁碰撞
		row = y / 24;
		// Mirror check on the negative-x side: box x 50, dx -6 gives col 1, and velocityX = -6 +
		// (48 - 44) + 2 = 0.
		col = (bodyBox.x + dx) / 24;
		cellFlag = 0;
		if (row >= 0 && row < AppCanvas.map.mapHeight / 24 && col >= 0 && col < AppCanvas.map.mapWidth / 24) {
			cellFlag = AppCanvas.map.getFlag(row, col);
		}

		if (cellFlag == 1) {
			// 是在单向平板上
			if (AppCanvas.map.getFlag(row - 1, col) == 1) {
				velocityX = dx + (col * 24 + 24 - (bodyBox.x + dx)) + 2;
				stateTicks = 30;
				canScroll = false;
				if (y >= row * 24 + 12) {
					if (dy != 0) {
						dy = row * 24 + 11 - posY;
					}
					resetMotion();
					holding = false;
					velocityY = dy;
				}
			}
		}

	}
	/**
	 * Looks up the tile under the point offset by (dx, dy) and resolves the move against it. The
	 * flag read outside the map is 0, so the edges behave as open air. The flag kept in lastCell
	 * is the one for the probed cell.
	 */
	private void collideTiles(int x, int y, int dx, int dy, int direction, int screenMode) {

		int row = 0, col = 0;
		int cellFlag = 0;
		// Tiles are 24 pixels square; a point at y + dy = 50 falls in row 2.
		row = (y + dy) / 24;
		col = (x + dx) / 24;
		if (row >= 0 && row < AppCanvas.map.mapHeight / 24 && col >= 0 && col < AppCanvas.map.mapWidth / 24)
			cellFlag = AppCanvas.map.getFlag(row, col);
		// Flags 4 and 5 are slopes rising toward positive x, 6 and 7 are slopes rising toward
		// negative x, 1 is a one-way floor, and 0 is open air; 24 and 12 are the full and half
		// slope heights.
		switch (cellFlag) {
			case 0: // 空地
				// Open air starts a fall only when the character is not riding, is grounded, has
				// no ascent left and has no one-way floor under any of the three probe points.
				if (!holding) {
					if (airPhase == -1) {
						if (jumpIndex == 0 && !blockedAt(dx, dy)) {
							if (screenMode == 0) {
								if (direction == 1) {
									setState(8);
								} else if (direction == 2) {
									setState(9);
								}
							}
							airborne = true;
							airPhase = 0;
						}
					}
				}
				break;
			case -2:
				System.out.println("  自定义4:: ");
				break;
			case 7:
				snapSideCell(posX, posY, dx, dy, row, col, 12, screenMode);
				break;
			case 6:
				snapSideCell(posX, posY, dx, dy, row, col, 24, screenMode);
				break;
			case 5:
				snapAboveCell(posX, posY, dx, dy, row, col, 12, screenMode);
				break;
			case 4:
				// 站的地面
				snapAboveCell(posX, posY, dx, dy, row, col, 24, screenMode);
				break;
			case 1:
				// 上面的平板
				if (y + dy >= row * 24 + 12) {
					if (dy != 0) {
						dy = row * 24 + 11 - posY;
					}
					resetMotion();
					holding = false;
					velocityY = dy;
				}
				// The cell above is checked as well, so a slope or floor stacked on this one wins;
				// the 4/5 cases pass the current row because snapBelowCell subtracts 24 itself.
				int aboveFlag = AppCanvas.map.getFlag(row - 1, col);
				// 按上一格的类型处理
				switch (aboveFlag) {
					case 7:
						snapSideCell(posX, posY, dx, dy, row - 1, col, 12, screenMode);
						break;
					case 6:
						snapSideCell(posX, posY, dx, dy, row - 1, col, 24,screenMode);
						break;
					case 5:
						snapBelowCell(posX, posY, dx, dy, row, 12,screenMode);
						break;
					case 4:
						// 站的地面
						snapBelowCell(posX, posY, dx, dy, row, 24,screenMode);
						break;
					case 1:
						// 上面的平板
						int step = (row - 1) * 24 + 11 - posY;
						resetMotion();
						holding = false;
						velocityY = step;
						break;
				}
		}
		lastCell = cellFlag;
	}
	private void resetMotion() {
		// Puts the character in the grounded state used after every landing; ready returning to
		// true lets beginDescent run again.
		airPhase = -1;
		stateTicks = 0;
		ready = true;
		airborne = false;
		sliding = false;
		stuck = false;
	}
	/**
	 * 落在上一行斜坡上，只在到达坡面时修正速度
	 */
	private void snapBelowCell(int x, int y, int dx, int dy, int row, int slopeHeight, int screenMode) {
		int cellTop = row * 24 - 24;
		int offset = 0;
		// With p = (x + dx) % 24 the offset is p / 2 rounded up: p = 11 gives 11 - 5 = 6, so a
		// full slope's surface sits at cellTop + 18.
		if ((x + dx) % 2 == 0) {
			offset = (x + dx) % 24 / 2;
		} else {
			offset = (x + dx) % 24 - (x + dx) % 24 / 2;
		}
		if (y + dy >= (cellTop + slopeHeight - offset)) {
			dy = cellTop + slopeHeight - offset - y;
			if (screenMode == 0) {
				holding = false;
				stateTicks = 0;
				airPhase = -1;
				ready = true;
				airborne = false;
				sliding = false;
				stuck = false;
			}
			// In screen mode 1 only airPhase is reset, leaving airborne and the other landing
			// flags as they were.
			if (screenMode == 1) {
				airPhase = -1;
			}
			velocityX = dx;
			velocityY = dy;
		}
	}

	/**
	 * 向右上升的斜坡
	 */
	private void snapAboveCell(int x, int y, int dx, int dy, int row, int col, int slopeHeight, int screenMode) {
		// Slope rising to the right: the surface drops by one pixel every two pixels across the
		// cell. With (x + dx) % 24 equal to 10 the offset is 5, so on a full slope (24) the
		// surface sits at row * 24 + 19.
		int cellTop = row * 24;
		int offset = 0;
		if ((x + dx) % 2 == 0) {
			offset = (x + dx) % 24 / 2;
		} else {
			// Odd positions round up: p = 11 gives offset 6 and a full-slope surface at row * 24 +
			// 18.
			offset = (x + dx) % 24 - (x + dx) % 24 / 2;
		}
		if (y + dy >= (cellTop + slopeHeight - offset)) {
			dy = cellTop + slopeHeight - offset - y;
			if (screenMode == 0) {
				holding = false;
				stateTicks = 0;
				airPhase = -1;
				ready = true;
				airborne = false;
				sliding = false;
				stuck = false;
			}
			// Unlike snapBelowCell, velocityX and velocityY are written even when the surface is
			// not reached, so the caller's dx and dy are applied as the move.
			if (screenMode == 1) {
				airPhase = -1;
			}
		}
		velocityX = dx;
		velocityY = dy;
	}
	/**
	 * 向左上升的斜坡
	 */
	private void snapSideCell(int x, int y, int dx, int dy, int row, int col, int slopeHeight, int screenMode) {
		int cellTop = row * 24;
		int offset = 0;
		// The offset is measured from the cell's far edge, 23 - p, halved: p = 4 gives 19 / 2 = 9,
		// so a full slope's surface sits at row * 24 + 15.
		if ((x + dx) % 2 == 0) {
			offset = (23 - (x + dx) % 24) / 2;
		} else {
			offset = 23 - (x + dx) % 24 - (23 - (x + dx)
					% 24) / 2;
		}
		if (y + dy >= (cellTop + slopeHeight - offset)) {
			dy = cellTop + slopeHeight - offset - y;
			if (screenMode == 0) {
				holding = false;
				stateTicks = 0;
				airPhase = -1;
				ready = true;
				airborne = false;
				sliding = false;
				stuck = false;
			}
			if (screenMode == 1) {
				airPhase = -1;
			}
		}
		velocityX = dx;
		velocityY = dy;
	}
	public final void applyVelocity() {
		// Camera scrolling by the character's speed runs only up to stage 7.
		if (AppCanvas.stage > 7) { return; }
		if (velocityX > 0) {
			// Moving toward positive x scrolls only while the camera can still advance and the
			// character is past screen x 40; at map x mapWidth - 20 or beyond the speed is zeroed.
			if (AppCanvas.map.cameraX < AppCanvas.map.mapWidth - 240
					&& getScreenX() > 40) {
				AppCanvas.map.cameraX += velocityX;
				if (AppCanvas.backMap != null) {
					AppCanvas.backMap.cameraX += velocityX;
					if (AppCanvas.backMap.cameraX > AppCanvas.backMap.mapWidth - 240) {
						AppCanvas.backMap.cameraX = AppCanvas.backMap.mapWidth - 240;
					}
				}
				if (AppCanvas.map.cameraX > AppCanvas.map.mapWidth - 240)
					AppCanvas.map.cameraX = AppCanvas.map.mapWidth - 240;
				if (posX < AppCanvas.map.mapWidth - 20) {
					if (canScroll) {
						AppCanvas.bankX++;
						AppCanvas.scrollSteps++;
					}
				} else {
					velocityX = 0;
				}
			} else {
				if (posX < AppCanvas.map.mapWidth - 20) {
				} else {
					velocityX = 0;
				}
			}
			viewX = AppCanvas.map.cameraX;
		} else if (velocityX < 0) {
			// Moving toward negative x scrolls only while the camera is above 0 and the character
			// is before screen x 200; at map x 20 or less the speed is zeroed.
			if (AppCanvas.map.cameraX > 0
					&& getScreenX() < 200) {
				AppCanvas.map.cameraX += velocityX;
				if (AppCanvas.map.cameraX < 0)
					AppCanvas.map.cameraX = 0;
				if (AppCanvas.backMap != null) {
					AppCanvas.backMap.cameraX += velocityX;
					if (AppCanvas.backMap.cameraX < 0)
						AppCanvas.backMap.cameraX = 0;
				}
				if (posX > 20) {
					if (canScroll) {
						AppCanvas.bankX--;
						AppCanvas.scrollSteps--;

						AppCanvas.graphics.setColor(16711680);
						AppCanvas.graphics.setClip(0, 0, 176, 208);
						AppCanvas.graphics.drawString(new StringBuffer("bankX:")
										.append(AppCanvas.bankX)
										.toString(), 110, 30,
								Graphics.TOP | Graphics.LEFT);
					}
				} else {
					velocityX = 0;
				}
			} else {
				if (posX > 20) {
				} else {
					velocityX = 0;
				}
			}
			viewX = AppCanvas.map.cameraX;
		}
		if (velocityY > 0) {
			// Falling scrolls once the character is at screen y 180 or lower, clamped so the
			// 320-pixel-high view ends at the map bottom.
			if (getScreenY() >= 180 && AppCanvas.stage < 8) {
				AppCanvas.map.cameraY += velocityY;
				if (AppCanvas.map.cameraY > AppCanvas.map.mapHeight - 320)
					AppCanvas.map.cameraY = AppCanvas.map.mapHeight - 320;
				if (AppCanvas.backMap != null) {
					AppCanvas.backMap.cameraY += velocityY;
					if (AppCanvas.backMap.cameraY > AppCanvas.backMap.mapHeight - 320) {
						AppCanvas.backMap.cameraY = AppCanvas.backMap.mapHeight - 320;
					}
				}

				viewY = AppCanvas.map.cameraY;
			}
		} else if (velocityY < 0) {
			// Rising scrolls while the character is at screen y 180 or higher; no lower limit is
			// applied here.
			if (getScreenY() <= 180) {
				if (AppCanvas.stage < 8) {
					AppCanvas.map.cameraY += velocityY;
					if (AppCanvas.backMap != null) {
						AppCanvas.backMap.cameraY += velocityY;
					}
					viewY = AppCanvas.map.cameraY;
				}
			}
		}

		// 固定屏幕
		if (AppCanvas.stage == 4) {
			if (AppCanvas.map.cameraY < 0) AppCanvas.map.cameraY = 0;
			viewY = AppCanvas.map.cameraY;
		}

	}
	public final void startLeftMove() {
		// Ground movement uses state 4 and speed -6; in the air the state is 8 once the ascent is
		// over, else 6, and the speed drops from -8 to -4 after 18 airborne ticks.
		if (!airborne) setState(4);
		if (airborne && jumpIndex == 0) setState(8);
		if (airborne && jumpIndex > 0) setState(6);
		if (!airborne) velocityX = -6;
		if (airborne) {
			if (stateTicks < 18) velocityX = -8;
			else velocityX = -4;
		}
		moveIntent = 1;
	}

	public final void startRightMove() {
		// Mirror of startLeftMove with states 5, 9 and 7 and positive speeds.
		if (!airborne) setState(5);
		if (airborne && jumpIndex == 0) setState(9);
		if (airborne && jumpIndex > 0) setState(7);
		if (!airborne) velocityX = 6;
		if (airborne) {
			if (stateTicks < 18) velocityX = 8;
			else velocityX = 4;
		}
		moveIntent = 2;
	}
	public final void moveBy(int dx, int dy, int dir, int scrollMode) {
		collideTiles(posX, posY, dx, dy, dir, scrollMode);
	}

	public final void dropOff() {
		// Starts a fall from the current facing without touching jumpIndex, so any remaining
		// ascent still runs.
		if (facing == 2) {
			setState(6);
		} else if (facing == 3) {
			setState(7);
		}
		airborne = true;
		holding = false;
	}
	public final void jumpRight() {
		// Called each tick of a jump; the start state is shown only while jumpIndex is at its last
		// table index, and horizontal speed is set only once jumpIndex is below length - 2.
		if (jumpIndex == AppCanvas.jumpSpeeds.length - 1) {
			setState(7);
		}
		airborne = true;
		holding = false;
		if (airborne == true && jumpIndex < AppCanvas.jumpSpeeds.length - 2) {
			if (stateTicks < 18) velocityX = 8;
			else velocityX = 4; // 空中减速
		}
		moveIntent = 2;
		stateTicks++;
		System.out.println("moveRightUp");
		// The ascent ends exactly as in stepJump: falling state and airPhase 0 at index 0,
		// otherwise jumpSpeeds[jumpIndex] upward and one step down.
		if (jumpIndex == 0) {
			setState(9);
			if (airPhase == -1) {
				airPhase = 0;
			}
			return;
		}

		velocityY = -AppCanvas.jumpSpeeds[jumpIndex];
		jumpIndex--;
	}

	public final void jumpLeft() {
		// Mirror of jumpRight with states 6 and 8 and negative speeds.
		if (jumpIndex == AppCanvas.jumpSpeeds.length - 1) {
			setState(6);
		}
		airborne = true;
		holding = false;
		if (airborne == true && jumpIndex < AppCanvas.jumpSpeeds.length - 2) {
			if (stateTicks < 18) velocityX = -8;
			else velocityX = -4; // 空中减速
		}
		moveIntent = 1;
		stateTicks++;
		System.out.println("moveLeftUp");

		if (jumpIndex == 0) {
			setState(8);
			if (airPhase == -1) {
				airPhase = 0;
			}
			return;
		}
		velocityY = -AppCanvas.jumpSpeeds[jumpIndex];
		jumpIndex--;
	}

	public final void beginDescent() {
		// Runs once per landing: ready stays false until resetMotion, and jumpIndex 8 gives a
		// fresh ascent through jumpSpeeds[8] down to jumpSpeeds[1], so jumpSpeeds needs at least
		// nine entries.
		if (!ready) { return; }
		if (state == 6) setState(10);
		if (state == 7) setState(11);
		if (state == 8) setState(10);
		if (state == 9) setState(11);
		jumpIndex = 8;
		airPhase = -1;
		stateTicks = 5;
		moveIntent = 3;
		ready = false;
	}
	public final void stepBrace(int dy) {
		canScroll = true;
		// Only a rising character can hit a ceiling.
		if (velocityY >= 0) {
			return;
		}
		// Probes 5 pixels above the box top at its left, middle and right edges; any non-zero tile
		// ends the ascent.
		if (tileAt(bodyBox.x + 2, bodyBox.y + dy - 5) != 0) {
			jumpIndex = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + bodyBox.width / 2, bodyBox.y + dy - 5) != 0) {
			jumpIndex = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + bodyBox.width - 2, bodyBox.y + dy - 5) != 0) {
			jumpIndex = 0;
			canScroll = false;
			return;
		}
	}
	public final void stopAtWideWall(int dx) {
		canScroll = true;
		if (velocityX == 0) return;
		// Probes 4 pixels past the leading edge at heights 0, 10, 21, 32 and the full box height,
		// on the side named by moveIntent; only flag 1 stops the move.
		if (tileAt(bodyBox.x + bodyBox.width + dx + 4, bodyBox.y) == 1
				&& moveIntent == 2) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + bodyBox.width + dx + 4, bodyBox.y + 10) == 1
				&& moveIntent == 2) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + bodyBox.width + dx + 4, bodyBox.y + 21) == 1
				&& moveIntent == 2) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + bodyBox.width + dx + 4, bodyBox.y + 32) == 1
				&& moveIntent == 2) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + bodyBox.width + dx + 4, bodyBox.y + bodyBox.height) == 1
				&& moveIntent == 2) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + dx - 4, bodyBox.y) == 1
				&& moveIntent == 1) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + dx - 4, bodyBox.y + 10) == 1
				&& moveIntent == 1) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + dx - 4, bodyBox.y + 21) == 1
				&& moveIntent == 1) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + dx - 4, bodyBox.y + 32) == 1
				&& moveIntent == 1) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}

		if (tileAt(bodyBox.x + dx - 4, bodyBox.y + bodyBox.height) == 1
				&& moveIntent == 1) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
	}

	public final void stopAtNarrowWall(int dx) {
		canScroll = true;
		if (velocityX == 0) { return; }
		// Same as stopAtWideWall with three probe heights, 0, 10 and 22, for a shorter box.
		if (tileAt(bodyBox.x + bodyBox.width + dx + 4, bodyBox.y) == 1
				&& moveIntent == 2) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + bodyBox.width + dx + 4, bodyBox.y + 10) == 1
				&& moveIntent == 2) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + bodyBox.width + dx + 4, bodyBox.y + 22) == 1
				&& moveIntent == 2) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + dx - 4, bodyBox.y) == 1
				&& moveIntent == 1) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + dx - 4, bodyBox.y + 10) == 1
				&& moveIntent == 1) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
		if (tileAt(bodyBox.x + dx - 4, bodyBox.y + 22) == 1
				&& moveIntent == 1) {
			stateTicks = 30;
			velocityX = 0;
			canScroll = false;
			return;
		}
	}

	private static int tileAt(int x, int y) {
		int row = 0, col = 0;
		int cellFlag = 0;
		// Subtracting 1 puts a point on a row boundary in the row above: y = 48 reads row 1.
		// Points outside the map read 0.
		row = (y - 1) / 24;
		col = x / 24;
		if (row >= 0 && row < AppCanvas.map.mapHeight / 24
				&& col >= 0 && col < AppCanvas.map.mapWidth / 24)
			cellFlag = AppCanvas.map.getFlag(row, col);
		return cellFlag;
	}
	public final void setHealth(int health) {
		this.health = health;
		// Health and its maximum are set together.
		maxHealth = health;
	}
	public final void takeDamage(int amount) {
		// Hits during the invulnerability window are ignored; a hit starts a 30-tick window, and
		// health never drops below 0.
		if (invulnTimer > 0) return;
		if (invulnTimer == 0) {
			invulnerable = true;
			invulnTimer = 30;
		}
		health -= amount;
		if (health < 0) health = 0;
	}
	public Player(boolean enabled) {
		this.enabled = enabled;
	}
	public final void copyFrom(Player other) {
		// Shares the other player's frame tables by reference, then builds fresh boxes for this
		// instance; a RuntimeException is printed and leaves the boxes unbuilt.
		this.image = other.image;
		this.regions = other.regions;
		this.boxes = other.boxes;
		this.sprites = other.sprites;
		this.animations = other.animations;
		this.zones = other.zones;
		try {
			buildBodyBox();
			buildAttackBox();
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
	}
	public final boolean loadFromResource(String path) throws Exception {
		// Loads the resource as a DataInputStream in a fixed order: an 8-byte header, the image
		// path, then region, box and animation tables, each preceded by a one-byte count.
		InputStream is = "a".getClass().getResourceAsStream(path);
		DataInputStream input = new DataInputStream(is);
		byte[] header1 = { 74, 67, 65, 78, 73 };
		byte[] header2 = { 48, 49, 49 };
		byte[] buffer = new byte[8];
		// The first five header bytes and the last three are compared with fixed values; any
		// mismatch closes the stream and returns false.
		input.read(buffer);
		for (int i = 0; i < header1.length; i++) {
			if (header1[i] != buffer[i]) {
				input.close();
				return false;
			}
		}
		for (int i = 0; i < header2.length; i++) {
			if (header2[i] != buffer[i + 5]) {
				input.close();
				return false;
			}
		}
		this.image = Image.createImage(input.readUTF());
		// Counts come from read(), so each table holds 0 to 255 entries.
		this.regions = new short[input.read()][4];
		for (int i = 0; i < regions.length; i++) {
			regions[i][0] = input.readShort();
			regions[i][1] = input.readShort();
			regions[i][2] = input.readShort();
			regions[i][3] = input.readShort();
		}
		this.boxes = new byte[input.read()][8];
		this.sprites = new byte[boxes.length][][];
		for (int i = 0; i < boxes.length; i++) {
			boxes[i][0] = input.readByte();
			boxes[i][1] = input.readByte();
			boxes[i][2] = input.readByte();
			boxes[i][3] = input.readByte();
			boxes[i][4] = input.readByte();
			boxes[i][5] = input.readByte();
			boxes[i][6] = input.readByte();
			boxes[i][7] = input.readByte();
			// Each box entry is followed by its own part count and four bytes per part.
			sprites[i] = new byte[input.read()][4];
			for (int j = 0; j < sprites[i].length; j++) {
				sprites[i][j][0] = input.readByte();
				sprites[i][j][1] = input.readByte();
				sprites[i][j][2] = input.readByte();
				sprites[i][j][3] = input.readByte();
			}
		}
		this.zones = new byte[input.read()][4];
		this.animations = new byte[zones.length][][];
		for (int i = 0; i < zones.length; i++) {
			zones[i][0] = input.readByte();
			zones[i][1] = input.readByte();
			zones[i][2] = input.readByte();
			zones[i][3] = input.readByte();
			// Each zone entry is followed by its frame count and two bytes per frame.
			animations[i] = new byte[input.read()][2];
			for (int j = 0; j < animations[i].length; j++) {
				animations[i][j][0] = input.readByte();
				animations[i][j][1] = input.readByte();
			}
		}
		input.close();
		buildBodyBox();
		buildAttackBox();
		return true;
	}
	private void buildAttackBox() {
		// The box is sized from the current frame's attack corners and placed at x -100, y -100
		// until updateAttackBox moves it.
		int x = -100;
		if (animations == null) {
			x = 100;
		}
		byte box = animations[state][frame][0];
		int width = boxes[box][6] - boxes[box][4];
		int height = boxes[box][7] - boxes[box][5];
		hitBox = new Rect(x, -100, width, height);
	}
	public final void buildBodyBox() {
		// The box is sized from the current frame's body corners and placed at x -100, y -100
		// until updateBodyBox moves it.
		int x = -100;
		if (animations == null) {
			x = 100;
		}
		byte box = animations[state][frame][0];
		int width = boxes[box][2] - boxes[box][0];
		int height = boxes[box][3] - boxes[box][1];
		bodyBox = new Rect(x, -100, width, height);
	}

	public final void updateBodyBox() {
		byte box = 0;
		// If the frame lookup fails, box 0 is used; if the box lookup fails, the rectangle keeps
		// its old values.
		try {
			box = animations[state][frame][0];
		} catch (Exception e) {

		}
		try {
			bodyBox.x = posX + boxes[box][0];
			// groundOffset shifts the box vertically the same way drawFrame shifts the image.
			bodyBox.y = posY + groundOffset + boxes[box][1];
			bodyBox.width = boxes[box][2] - boxes[box][0];
			bodyBox.height = boxes[box][3] - boxes[box][1];
		} catch (RuntimeException ex) {

		}
	}
	private void updateAttackBox() {
		byte box = 0;
		try {
			box = animations[state][frame][0];
		} catch (Exception e) {

		}
		try {
			hitBox.x = posX + boxes[box][4];
			hitBox.y = posY + groundOffset + boxes[box][5];
			hitBox.width = boxes[box][6] - boxes[box][4];
			hitBox.height = boxes[box][7] - boxes[box][5];
		} catch (RuntimeException ex) {

		}
	}
	private void updateBodyBoxAtView() {
		// Same as updateBodyBox but relative to viewX/viewY, used after the overlay is drawn.
		byte box = animations[state][frame][0];
		try {
			bodyBox.x = viewX + boxes[box][0];
			bodyBox.y = viewY + groundOffset + boxes[box][1];
			bodyBox.width = boxes[box][2] - boxes[box][0];
			bodyBox.height = boxes[box][3] - boxes[box][1];
		} catch (RuntimeException ex) {

		}
	}
	private int nextFrame(int state, int frame) {
		// Advances one frame and wraps to 0 after the last.
		if (frame < animations[state].length - 1) {
			return frame + 1;
		}
		return 0;
	}
	public final boolean isLastFrame() {
		if (frame == animations[state].length - 1) {
			return true;
		}
		return false;
	}
	public final void drawFrame() {
		if (image == null) {
			return;
		}
		if (!enabled) { return; }
		if (visible) {
			// A frame index left over from a longer animation is reset to 0 before drawing.
			if (frame > animations[state].length - 1) {
				frame = 0;
			}
			byte frameIndex = animations[state][frame][0];
			// Each part of the frame is drawn at its offset in screen coordinates (position minus
			// view, plus groundOffset), with byte 3 mapped to a drawRegion transform.
			for (int i = 0; i < sprites[frameIndex].length; i++) {
				byte[] sprite = sprites[frameIndex][i];
				short[] region = regions[sprite[0]];
				int transform = 0;
				switch (sprite[3]) {
					case 0:
						transform = 0;
						break;
					case 1:
						transform = 90;
						break;
					case 2:
						transform = 180;
						break;
					case 3:
						transform = 0;
						break;
					case 4:
						transform = 8192;
						break;
					case 5:
						transform = 8282;
						break;
					case 6:
						transform = 16384;
						break;
					case 7:
						transform = 8462;
						break;
				}
				AppCanvas.drawRegion(image, region[0], region[1],
						region[2], region[3], sprite[1] + posX - viewX,
						sprite[2] + posY - viewY + groundOffset, transform);
			}
			return;
		}
	}
	public final void drawFrameOverlay() {
		if (image == null) {
			return;
		}
		if (!enabled) { return; }
		if (visible) {
			if (frame > animations[state].length - 1) {
				frame = 0;
			}
			byte frameIndex = animations[state][frame][0];
			for (int i = 0; i < sprites[frameIndex].length; i++) {
				byte[] sprite = sprites[frameIndex][i];
				short[] region = regions[sprite[0]];
				int transform = 0;
				switch (sprite[3]) {
					case 0:
						transform = 0;
						break;
					case 1:
						transform = Sprite.TRANS_ROT90;
						break;
					case 2:
						transform = 180;
						break;
					case 3:
						transform = 0;
						break;
					case 4:
						transform = 8192;
						break;
					case 5:
						transform = Sprite.TRANS_MIRROR_ROT90;
						break;
					case 6:
						transform = 16384;
						break;
					case 7:
						transform = 0;
						break;
				}
				// Unlike drawFrame, parts are drawn at the position itself without subtracting the
				// view.
				AppCanvas.drawRegion(image, region[0], region[1],
						region[2], region[3], sprite[1] + posX,
						sprite[2] + posY + groundOffset, transform);
			}
		}
		updateBodyBoxAtView();
	}
	public final void updateCamera(int vx, int vy) {
		// Ticks once per call: counts invulnerability down, stores the view and advances the
		// animation.
		if (!frozen) {
			if (invulnTimer > 0) {
				invulnTimer--;
			}
			if (invulnTimer == 0) {
				invulnerable = false;
			}
			setViewState(vx, vy, state);
		}
	}
	public final void tickAndCenter() {
		// Together with updateCamera this counts the timer down by up to two per call, so 30 ticks
		// end after 15 calls.
		if (!frozen && invulnTimer > 0) {
			invulnTimer--;
		}
		updateCamera(viewX, viewY);
	}

	private void setViewState(int vx, int vy, int state) {
		if (frozen) { return; }
		this.viewX = vx;
		this.viewY = vy;
		this.state = state;
		// A state change restarts at frame 0, and nextFrame then advances, so the first frame
		// stored is 1, or 0 for a one-frame animation.
		if (this.prevState != this.state) {
			resetFrame();
		}
		this.prevState = this.state;
		frame = nextFrame(state, frame);
	}
	public final void setState(int state) {
		// Only records the state; the frame restart happens on the next setViewState.
		this.state = state;
	}
	public final void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}
	public final void setPositionRelative(int relX, int relY) {
		posX = viewX + relX;
		posY = viewY + relY;
	}
	public final int getScreenX() {
		return posX - viewX;
	}
	public final int getScreenY() {
		return posY - viewY;
	}
	public final void resetFrame() {
		frame = 0;
	}
	public final void disable() {
		this.enabled = false;
	}
	public final void enable() {
		this.enabled = true;
	}
	public final void hide() {
		this.visible = false;
	}
	public final void show() {
		this.visible = true;
	}
}

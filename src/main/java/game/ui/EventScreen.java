/*
 * Runs the scripted events of the node the party stands on. loadCurrentNode picks an ObjectData by
 * path step, and the other methods read its parallel arrays and look up EventData entries in
 * GameScreen.missionFile, whose type values serve as state (0 to 1 when unlocked, 1 to 2 when
 * done, 6 to 7 once paid out). Choices open a DialogPanel, check conditions and costs against
 * GameData.tileMap, charge or pay out, and set GameScene.mode so that later frames play loss,
 * reward, gain or message lines. Every method but the constructor and the drawers of prepared
 * lines dereferences currentNode, so loadCurrentNode must come first. isTerminalNode saves the
 * node's position and extra, and these are written back whenever the popup closes.
 */
package game.ui;

import control.GameState;
import dialog.DialogPanel;
import game.data.EventData;
import game.data.ObjectData;
import game.data2.GameData;
import game.data2.GameUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class EventScreen {
   /**
    * The screen whose propertyFile names are used for item lines.
    */
   private GameScreen host = null;
   /**
    * Gives the shared frameCounter, pathStep, script and dialogShown flag.
    */
   private GameScene scene = null;
   /**
    * Scratch slot holding the entry the current loop last looked up; methods overwrite it freely.
    */
   public EventData currentEntry = null;
   /**
    * Scratch slot for the prerequisite entry being compared.
    */
   public EventData checkedEntry = null;
   /**
    * Set by checkTriggers when at least one reward line was built.
    */
   public boolean rewarded = false;
   public int rewardIndex = 0;
   public String[] rewardTexts = null;
   /**
    * Set by checkChoiceCosts when every condition and cost of a choice matched; checkTriggers pays
    * rewards only while it is true.
    */
   public boolean triggered = false;
   /**
    * While true, drawPopup shows loss lines and the confirm key is ignored until
    * advanceLossSequence finishes them.
    */
   public boolean showingLosses = false;
   public int lossIndex = 0;
   public String[] lossTexts = null;
   /**
    * The node loaded by loadCurrentNode; null if no node is keyed by the current path step.
    */
   public ObjectData currentNode = null;
   public DialogPanel popup = null;
   /**
    * Snapshot from isTerminalNode, written back to currentNode each time the popup is closed.
    */
   public int savedPosition = 0;
   public int savedExtra = 0;
   public String[] gainTexts = null;
   public int gainIndex = 0;
   /**
    * Lines shown in mode 3; advanceMessages either steps through them or clears them.
    */
   public String[] messages = null;
   /**
    * True when a portal choice charged costs, so advanceMessages travels through pendingPortal
    * after the last line.
    */
   public boolean lossPending = false;
   /**
    * Row index into scene.script.portals, already reduced by 11.
    */
   public int pendingPortal = 0;
   public int messageCursor = 0;
   /**
    * Counts drawPopup calls; the confirm key acts only after more than 3 draws since the last
    * accepted press.
    */
   private int tickCount = 0;

   public EventScreen(GameScreen host, GameScene scene) {
      this.host = host;
      this.scene = scene;
   }

   /**
    * Draws rewardTexts[rewardIndex] in a framed box and steps to the next line once frameCounter
    * exceeds 15. For 3 lines the index goes 0, 1, 2, and on reaching 3 it resets and mode returns
    * to 0. rewardTexts must be non-empty with rewardIndex in range.
    */
   public final void drawRewards(Graphics graphics) {
      graphics.setFont(GameUtils.defaultFont);
      int textWidth = GameUtils.defaultFont.stringWidth(this.rewardTexts[this.rewardIndex]);
      int textHeight = GameUtils.defaultFont.getHeight();
      graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
      // Centres the text: a 60-pixel line on a screen with halfScreenWidth 120 gives boxX 90, so
      // the outer rectangle spans x 80 to 160.
      int boxX = GameData.halfScreenWidth - textWidth / 2;
      int boxY = GameData.halfScreenHeight - textHeight / 2;
      graphics.setColor(837120);
      // Each of the three rectangles is one pixel smaller on every side than the last, so the
      // first two show as one-pixel bands framing the third.
      graphics.fillRect(boxX - 10, boxY - 4, textWidth + 20, textHeight + 8);
      graphics.setColor(16776960);
      graphics.fillRect(boxX - 9, boxY - 3, textWidth + 18, textHeight + 6);
      graphics.setColor(6684672);
      graphics.fillRect(boxX - 8, boxY - 2, textWidth + 16, textHeight + 4);
      graphics.setColor(16777215);
      // The clip is narrowed to the text area so the string cannot paint over the frame.
      graphics.setClip(GameData.halfScreenWidth - textWidth / 2, GameData.halfScreenHeight - 10, textWidth, textHeight);
      // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the x is the centre of the text.
      graphics.drawString(new StringBuffer().append("").append(this.rewardTexts[this.rewardIndex]).toString(), GameData.halfScreenWidth, GameData.halfScreenHeight - 10, 17);
      if (this.scene.frameCounter > 15) {
         ++this.rewardIndex;
         // Resetting the counter gives every line the same display time.
         this.scene.frameCounter = 0;
         if (this.rewardIndex == this.rewardTexts.length) {
            this.rewardIndex = 0;
            GameScene.mode = 0;
         }

      }
   }

   /**
    * Called when a dialog closes. The first pass pays out the first linked entry that is in state
    * 1 once triggered is set: it builds reward lines, applies money and items, marks the entry 2
    * and returns true. Otherwise the second pass promotes each labelled state 0 entry whose
    * prerequisites all match to state 1, and returns false. Callers in this class read rewarded,
    * not the return value.
    */
   private boolean checkTriggers() {
      // Clears the results first, so a call that pays nothing leaves rewarded false and no stale
      // lines behind.
      this.rewardTexts = null;
      this.rewarded = false;
      System.gc();
      int index;
      if (this.currentNode.links.length != 0) {
         for(index = 0; index < this.currentNode.links.length; ++index) {
            this.currentEntry = (EventData)GameScreen.missionFile.entries.get(this.currentNode.links[index]);
            if (this.currentEntry.type == 1 && this.triggered) {
               int gainedCount = 0;
               int count;
               // Sized by the number of pairs, an upper bound, since some kinds add no line.
               if ((count = this.currentEntry.rewards.length) != 0) {
                  this.rewardTexts = new String[count];

                  for(int pair = 0; pair < count; ++pair) {
                     String[] texts;
                     int slot;
                     StringBuffer buffer;
                     String label;
                     if (this.currentEntry.rewards[pair][0] == 0) {
                        texts = this.rewardTexts;
                        // The slot is reserved now and its text is finished at the shared append
                        // below. For kind 0 this method only writes the line.
                        slot = gainedCount++;
                        buffer = new StringBuffer();
                        label = "获得经验x";
                     } else if (this.currentEntry.rewards[pair][0] == 1) {
                        this.rewardTexts[gainedCount++] = (new StringBuffer()).append("获得金钱x").append(this.currentEntry.rewards[pair][1]).toString();
                        // Money goes to tileMap[0][1], the same balance that costs draw from.
                        GameData.tileMap[0][1] += this.currentEntry.rewards[pair][1];
                        continue;
                     } else {
                        // Kinds 2 to 39 give nothing here and get no line.
                        if (this.currentEntry.rewards[pair][0] < 40) {
                           continue;
                        }

                        int amount = this.currentEntry.rewards[pair][1];
                        // addToCounts returns the array that then replaces tileMap.
                        GameData.tileMap = GameUtils.addToCounts(this.currentEntry.rewards[pair][0], amount, GameData.tileMap);
                        // item ids start at 40
                        int itemIndex = this.currentEntry.rewards[pair][0] - 40;
                        texts = this.rewardTexts;
                        slot = gainedCount++;
                        // Item names are indexed by id minus 40, so kind 43 uses names[3].
                        buffer = (new StringBuffer()).append("获得").append(this.host.propertyFile.names[itemIndex]);
                        label = "x";
                     }

                     texts[slot] = buffer.append(label).append(this.currentEntry.rewards[pair][1]).toString();
                  }

                  // Only the lines given are kept; rewarded is set only when there is one, and
                  // callers use it to choose mode 4 over mode 0.
                  String[] given = new String[gainedCount];
                  // With 3 pairs, one of them of kind 5, gainedCount is 2, and the array is
                  // trimmed to length 2.
                  System.arraycopy(this.rewardTexts, 0, given, 0, gainedCount);
                  this.rewardTexts = given;
                  this.rewarded = gainedCount != 0;
               }

               // The entry is marked done even when it had no rewards, so it is never paid twice.
               this.currentEntry.type = 2;
               return true;
            }
         }
      }

      if (this.currentNode.labels.length != 0) {
         for(index = 0; index < this.currentNode.labels.length; ++index) {
            this.currentEntry = (EventData)GameScreen.missionFile.entries.get(this.currentNode.labels[index]);
            if (this.currentEntry.type == 0) {
               if (this.currentEntry.labels[0].length != 0) {
                  int matched = 0;

                  // Prerequisite i holds when the entry keyed labels[0][i] has type values[0][i].
                  // With labels[0] {"7","9"} and values[0] {2,1}, entry 7 must be in state 2 and
                  // entry 9 in state 1.
                  for(int prerequisite = 0; prerequisite < this.currentEntry.labels[0].length; ++prerequisite) {
                     this.checkedEntry = (EventData)GameScreen.missionFile.entries.get(this.currentEntry.labels[0][prerequisite]);
                     if (this.checkedEntry.type == this.currentEntry.values[0][prerequisite]) {
                        ++matched;
                     }
                  }

                  if (matched != this.currentEntry.labels[0].length) {
                     continue;
                  }
               }

               this.currentEntry.type = 1;
            }
         }
      }

      return false;
   }

   /**
    * Draws lossTexts[lossIndex] with the same frame as drawRewards. It does not advance;
    * advanceLossSequence steps the index.
    */
   private void drawLosses(Graphics graphics) {
      graphics.setFont(GameUtils.defaultFont);
      int textWidth = GameUtils.defaultFont.stringWidth(this.lossTexts[this.lossIndex]);
      int textHeight = GameUtils.defaultFont.getHeight();
      graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
      int boxX = GameData.halfScreenWidth - textWidth / 2;
      int boxY = GameData.halfScreenHeight - textHeight / 2;
      graphics.setColor(837120);
      graphics.fillRect(boxX - 10, boxY - 4, textWidth + 20, textHeight + 8);
      graphics.setColor(16776960);
      graphics.fillRect(boxX - 9, boxY - 3, textWidth + 18, textHeight + 6);
      graphics.setColor(6684672);
      graphics.fillRect(boxX - 8, boxY - 2, textWidth + 16, textHeight + 4);
      graphics.setColor(16777215);
      graphics.setClip(GameData.halfScreenWidth - textWidth / 2, GameData.halfScreenHeight - 10, textWidth, textHeight);
      graphics.drawString(new StringBuffer().append("").append(this.lossTexts[this.lossIndex]).toString(), GameData.halfScreenWidth, GameData.halfScreenHeight - 10, 17);
   }

   /**
    * Charges the costs of the first linked state 1 entry with pairs, storing each loss line at its
    * pair's index. Returns true only when every pair of that entry was paid; otherwise it tries
    * later links and ends with lossTexts null and false. When ResourceLoader.verifyChecksumA
    * returns true, nothing is charged and false is returned.
    */
   private boolean applyCosts() {
      Object unused = null;
      if (ResourceLoader.verifyChecksumA()) {
         return false;
      } else {
         int count;
         if (this.currentNode.links.length != 0) {
            for(int index = 0; index < this.currentNode.links.length; ++index) {
               this.currentEntry = (EventData)GameScreen.missionFile.entries.get(this.currentNode.links[index]);
               if (this.currentEntry.type == 1 && (count = this.currentEntry.pairs.length) != 0) {
                  this.lossTexts = new String[count];
                  int paid = 0;

                  for(int pair = 0; pair < count; ++pair) {
                     int itemIndex;
                     int slot;
                     if (this.currentEntry.pairs[pair][0] == 1) {
                        // Kind 1 draws from the balance and needs at least the amount, so a
                        // balance of 50 pays a cost of 50.
                        if (GameData.tileMap[0][1] >= this.currentEntry.pairs[pair][1]) {
                           GameData.tileMap[0][1] -= this.currentEntry.pairs[pair][1];
                           this.lossTexts[pair] = (new StringBuffer()).append("失去金钱x").append(this.currentEntry.pairs[pair][1]).toString();
                           ++paid;
                        }
                     } else if (this.currentEntry.pairs[pair][0] >= 40) {
                        // tileMap rows hold an item id and a count. Every row is checked, and each
                        // row matching the id with enough count counts as paid.
                        for(slot = 0; slot < GameData.tileMap.length; ++slot) {
                           if (GameData.tileMap[slot][0] == this.currentEntry.pairs[pair][0] && GameData.tileMap[slot][1] >= this.currentEntry.pairs[pair][1]) {
                              itemIndex = this.currentEntry.pairs[pair][0] - 40;
                              if (this.currentEntry.pairs[pair][1] == 0) {
                                 // A zero amount stores the marker "0", which advanceLossSequence
                                 // skips, so no line is shown for it.
                                 this.lossTexts[pair] = "0";
                              } else {
                                 this.lossTexts[pair] = (new StringBuffer()).append("失去").append(this.host.propertyFile.names[itemIndex]).append("x").append(this.currentEntry.pairs[pair][1]).toString();
                              }

                              ++paid;
                              GameUtils.reduceCount(this.currentEntry.pairs[pair][0], this.currentEntry.pairs[pair][1]);
                           }
                        }
                     }
                  }

                  if (paid == count) {
                     return true;
                  }
               }
            }
         }

         this.lossTexts = null;
         return false;
      }
   }

   /**
    * Opens the dialog of the first labelled entry still in state 0 that has no prerequisites or
    * has all of them matched. Its script is currentNode.sounds at the same index, so labels and
    * sounds are parallel. Sets dialogShown and mode 1, and does nothing if no entry qualifies.
    */
   public final void showPopupIfReady() {
      if (this.currentNode.labels.length != 0) {
         for(int index = 0; index < this.currentNode.labels.length; ++index) {
            this.currentEntry = (EventData)GameScreen.missionFile.entries.get(this.currentNode.labels[index]);
            if (this.currentEntry.type == 0) {
               if (this.currentEntry.labels[0].length == 0) {
                  this.popup = null;
                  this.popup = new DialogPanel(null, 2, 1, 10);
                  this.popup.start(this.currentNode.sounds[index], 0, 0, GameData.screenWidth, 60, 28, 33);
                  this.scene.dialogShown = true;
                  GameScene.mode = 1;
                  return;
               }

               int matched = 0;

               for(int prerequisite = 0; prerequisite < this.currentEntry.labels[0].length; ++prerequisite) {
                  this.checkedEntry = (EventData)GameScreen.missionFile.entries.get(this.currentEntry.labels[0][prerequisite]);
                  if (this.checkedEntry.type == this.currentEntry.values[0][prerequisite]) {
                     ++matched;
                  }
               }

               if (matched == this.currentEntry.labels[0].length) {
                  this.popup = null;
                  this.popup = new DialogPanel(null, 2, 1, 10);
                  this.popup.start(this.currentNode.sounds[index], 0, 0, GameData.screenWidth, 60, 28, 33);
                  this.scene.dialogShown = true;
                  GameScene.mode = 1;
                  return;
               }
            }
         }
      }

   }

   /**
    * Checks, without charging, whether the first linked state 1 entry has all its conditions
    * (labels[2] against values[2]) met and all costs affordable. With 1 condition and 2 costs,
    * matched must reach 3. On a full match it sets triggered and opens flags[index]. Otherwise it
    * opens sprites[index], or animName when sprites is empty. Returns false whenever it opened a
    * popup, and true when no link is in state 1.
    */
   public final boolean checkChoiceCosts() {
      int index;
      String script;
      if (this.currentNode.links.length != 0) {
         for(index = 0; index < this.currentNode.links.length; ++index) {
            this.currentEntry = (EventData)GameScreen.missionFile.entries.get(this.currentNode.links[index]);
            if (this.currentEntry.type == 1) {
               int matched = 0;
               int conditionCount = 0;
               int costCount = 0;
               int conditionTotal = this.currentEntry.labels[2].length;
               int costTotal = this.currentEntry.pairs.length;
               int position;
               if (conditionTotal != 0) {
                  for(position = 0; position < conditionTotal; ++position) {
                     this.checkedEntry = (EventData)GameScreen.missionFile.entries.get(this.currentEntry.labels[2][position]);
                     if (this.checkedEntry.type == this.currentEntry.values[2][position]) {
                        ++matched;
                     }
                  }
               }

               if (costTotal != 0) {
                  for(position = 0; position < costTotal; ++position) {
                     if (this.currentEntry.pairs[position][0] == 1) {
                        // Only affordability is tested here; applyCosts charges after the player
                        // takes the first option.
                        if (GameData.tileMap[0][1] >= this.currentEntry.pairs[position][1]) {
                           ++matched;
                        }
                     } else if (this.currentEntry.pairs[position][0] >= 40) {
                        for(int slot = 0; slot < GameData.tileMap.length; ++slot) {
                           if (GameData.tileMap[slot][0] == this.currentEntry.pairs[position][0] && GameData.tileMap[slot][1] >= this.currentEntry.pairs[position][1]) {
                              ++matched;
                           }
                        }
                     }
                  }
               }

               if (matched == conditionTotal + costTotal) {
                  this.triggered = true;
                  this.popup = null;
                  this.popup = new DialogPanel(null, 2, 1, 10);
                  script = this.currentNode.flags[index];
                  this.popup.start(script, 0, 0, GameData.screenWidth, 60, 28, 33);
                  this.scene.dialogShown = true;
                  GameScene.mode = 1;
                  return false;
               }

               // An empty sprites array falls back to the node's animName text.
               if (this.currentNode.sprites.length == 0) {
                  this.popup = null;
                  this.popup = new DialogPanel(null, 2, 1, 10);
                  script = this.currentNode.animName;
                  this.popup.start(script, 0, 0, GameData.screenWidth, 60, 28, 33);
                  this.scene.dialogShown = true;
                  GameScene.mode = 1;
                  return false;
               }

               this.popup = null;
               this.popup = new DialogPanel(null, 2, 1, 10);
               script = this.currentNode.sprites[index];
               this.popup.start(script, 0, 0, GameData.screenWidth, 60, 28, 33);
               this.scene.dialogShown = true;
               GameScene.mode = 1;
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Opens animName as the dialog only when no popup is already open; "0" marks a node without
    * one.
    */
   public final void showDefaultPopup() {
      if (this.popup == null && !this.currentNode.animName.equals("0")) {
         this.popup = null;
         this.popup = new DialogPanel(null, 2, 1, 10);
         this.popup.start(this.currentNode.animName, 0, 0, GameData.screenWidth, 60, 28, 33);
         this.scene.dialogShown = true;
         GameScene.mode = 1;
      }
   }

   public final void loadCurrentNode() {
      // The key is the path step in decimal, so step 12 looks up "12".
      String key = Integer.toString(this.scene.pathStep);
      this.currentNode = null;
      this.currentNode = (ObjectData)this.scene.script.npcs.get(key);
   }

   /**
    * Saves position and extra for restoring when the popup closes, and returns whether the node's
    * kind is 2. Call it before the popup opens for the restore to hold the values from before the
    * dialog.
    */
   public final boolean isTerminalNode() {
      this.savedPosition = this.currentNode.position;
      this.savedExtra = this.currentNode.extra;
      if (this.currentNode.kind == 2) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same framed drawing and 15-frame stepping as drawRewards, over gainTexts; after the last
    * line, mode returns to 0.
    */
   public final void drawGains(Graphics graphics) {
      graphics.setFont(GameUtils.defaultFont);
      int textWidth = GameUtils.defaultFont.stringWidth(this.gainTexts[this.gainIndex]);
      int textHeight = GameUtils.defaultFont.getHeight();
      graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
      int boxX = GameData.halfScreenWidth - textWidth / 2;
      int boxY = GameData.halfScreenHeight - textHeight / 2;
      graphics.setColor(837120);
      graphics.fillRect(boxX - 10, boxY - 4, textWidth + 20, textHeight + 8);
      graphics.setColor(16776960);
      graphics.fillRect(boxX - 9, boxY - 3, textWidth + 18, textHeight + 6);
      graphics.setColor(6684672);
      graphics.fillRect(boxX - 8, boxY - 2, textWidth + 16, textHeight + 4);
      graphics.setColor(16777215);
      graphics.setClip(GameData.halfScreenWidth - textWidth / 2, GameData.halfScreenHeight - 10, textWidth, textHeight);
      graphics.drawString(new StringBuffer().append("").append(this.gainTexts[this.gainIndex]).toString(), GameData.halfScreenWidth, GameData.halfScreenHeight - 10, 17);
      if (this.scene.frameCounter > 15) {
         ++this.gainIndex;
         this.scene.frameCounter = 0;
         if (this.gainIndex == this.gainTexts.length) {
            this.gainIndex = 0;
            GameScene.mode = 0;
         }

      }
   }

   /**
    * Pays out the entry named by currentNode.reference once: it must be in state 6, and is moved
    * to 7, so a second call finds it in state 7 and does nothing. Also sets the node's position to
    * 2. Builds gain lines like checkTriggers, then starts mode 5 if any were built.
    */
   public final void beginRewardSequence() {
      if (!this.currentNode.reference.equals("0")) {
         EventData entry;
         if ((entry = (EventData)GameScreen.missionFile.entries.get(this.currentNode.reference)).type == 6) {
            this.currentNode.position = 2;
            if (entry.type == 6) {
               entry.type = 7;
            }

            int gainedCount = 0;
            int count;
            // With no reward pairs, gainTexts is left as it was and gainedCount stays 0, so the
            // mode is not changed.
            if ((count = entry.rewards.length) != 0) {
               this.gainIndex = 0;
               this.gainTexts = null;
               this.gainTexts = new String[count];

               for(int pair = 0; pair < count; ++pair) {
                  // Experience is shown as in the choice rewards; kinds 2 to 39 give nothing and get
                  // no line.
                  if (entry.rewards[pair][0] == 0) {
                     this.gainTexts[gainedCount++] = (new StringBuffer()).append("获得经验x").append(entry.rewards[pair][1]).toString();
                  } else if (entry.rewards[pair][0] == 1) {
                     this.gainTexts[gainedCount++] = (new StringBuffer()).append("获得金钱x").append(entry.rewards[pair][1]).toString();
                     GameData.tileMap[0][1] += entry.rewards[pair][1];
                  } else if (entry.rewards[pair][0] >= 40) {
                     GameData.tileMap = GameUtils.addToCounts(entry.rewards[pair][0], entry.rewards[pair][1], GameData.tileMap);
                     int itemIndex = entry.rewards[pair][0] - 40;
                     this.gainTexts[gainedCount++] = (new StringBuffer()).append("获得").append(this.host.propertyFile.names[itemIndex]).append("x").append(entry.rewards[pair][1]).toString();
                  }
               }
               String[] given = new String[gainedCount];
               System.arraycopy(this.gainTexts, 0, given, 0, gainedCount);
               this.gainTexts = given;
            }

            this.scene.frameCounter = 0;
            // Mode 5 plays gainTexts one by one through drawGains, when there is a line to show.
            if (gainedCount != 0) {
               GameScene.mode = 5;
            }
         }
      }

   }

   /**
    * Handles picking portal choice, where row choice - 11 of script.portals gives the scene, the
    * spawn index and a gating entry id (0 for none); choice 12 uses row 1. An ungated row, or a
    * gate in state 2, travels at once. A gate in state 1 has its conditions and costs tested; a
    * full match pays, marks it done and shows loss lines before travelling. Other outcomes show
    * the entry's name as a message, or nothing when the name is "NULL".
    */
   public final void onChoiceSelected(int choice) {
      int matched;
      int index;
      EventData entry;
      if (this.scene.script.portals[choice - 11][2] == 0) {
         GameState.currentScene = this.scene.script.portals[choice - 11][0];
         GameState.spawnIndex = this.scene.script.portals[choice - 11][1];
         GameScreen.setState(0);
      } else {
         if ((entry = (EventData)GameScreen.missionFile.entries.get(Integer.toString(this.scene.script.portals[choice - 11][2]))).type == 2) {
            GameState.currentScene = this.scene.script.portals[choice - 11][0];
            GameState.spawnIndex = this.scene.script.portals[choice - 11][1];
            GameScreen.setState(0);
         } else if (entry.type == 3) {
            if (entry.name.equals("NULL")) {
               return;
            }
         } else {
            // Gates in any state other than 1, 2 or 3 are ignored.
            if (entry.type != 1) {
               return;
            }

            matched = 0;
            int pair;
            int itemIndex;
            if (entry.labels[2].length > 0) {
               for(pair = 0; pair < entry.labels[2].length; ++pair) {
                  if (((EventData)GameScreen.missionFile.entries.get(entry.labels[2][pair])).type == entry.values[2][pair]) {
                     ++matched;
                  }
               }
            }

            if (entry.pairs.length > 0) {
               this.messageCursor = 0;
               this.messages = new String[entry.pairs.length];

               for(pair = 0; pair < entry.pairs.length; ++pair) {
                  int slot;
                  // Costs are matched here and paid below only once every condition holds;
                  // lossPending remembers which choice to follow.
                  if (entry.pairs[pair][0] == 1) {
                     if (GameData.tileMap[0][1] >= entry.pairs[pair][1]) {
                        this.messages[this.messageCursor] = (new StringBuffer()).append("失去金钱x").append(entry.pairs[pair][1]).toString();
                        ++this.messageCursor;
                        this.pendingPortal = choice - 11;
                        this.lossPending = true;
                        ++matched;
                     }
                  } else if (entry.pairs[pair][0] >= 40) {
                     // Each tileMap row with the item id and enough count adds one match.
                     for(slot = 0; slot < GameData.tileMap.length; ++slot) {
                        if (GameData.tileMap[slot][0] == entry.pairs[pair][0] && GameData.tileMap[slot][1] >= entry.pairs[pair][1]) {
                           itemIndex = entry.pairs[pair][0] - 40;
                           String itemName;
                           // Zero-amount item costs match but add no message line.
                           if (entry.pairs[pair][1] != 0) {
                              itemName = this.host.propertyFile.names[itemIndex];
                              this.messages[this.messageCursor] = (new StringBuffer()).append("失去").append(itemName).append("x").append(entry.pairs[pair][1]).toString();
                              ++this.messageCursor;
                              this.pendingPortal = choice - 11;
                              this.lossPending = true;
                           }

                           ++matched;
                        }
                     }
                  }
               }
            }

            // Nothing matched, so the gate's name is shown as a plain message unless it is "NULL".
            if (matched == 0) {
               if (entry.name.equals("NULL")) {
                  return;
               }

               // Cleared so advanceMessages closes the message after 10 frames instead of
               // travelling.
               this.lossPending = false;
            } else {
               // A partial match returns with nothing paid and no message shown.
               if (entry.labels[2].length + entry.pairs.length != matched) {
                  return;
               }

               // Charging happens only after every match, so a choice is paid in full or not at
               // all.
               entry.type = 2;
               for(pair = 0; pair < entry.pairs.length; ++pair) {
                  if (entry.pairs[pair][0] == 1) {
                     GameData.tileMap[0][1] -= entry.pairs[pair][1];
                  } else if (entry.pairs[pair][0] >= 40) {
                     GameUtils.reduceCount(entry.pairs[pair][0], entry.pairs[pair][1]);
                  }
               }

               // Writes the follow-on states: entry labels[3][i] gets type values[3][i].
               for(index = 0; index < entry.labels[3].length; ++index) {
                  ((EventData)GameScreen.missionFile.entries.get(entry.labels[3][index])).type = entry.values[3][index];
               }

               this.scene.frameCounter = 0;
               // The cursor is rewound so mode 3 shows the loss lines from the first.
               this.messageCursor = 0;
               GameScene.mode = 3;
               return;
            }
         }

         this.messages = null;
         this.messages = new String[1];
         this.messages[0] = entry.name;
         this.scene.frameCounter = 0;
         GameScene.mode = 3;
      }
   }

   /**
    * Called while messages are shown. With lossPending, each line holds until frameCounter exceeds
    * 15; after the last, the party travels to the portal row in pendingPortal. Otherwise the
    * message is dropped and mode returns to 0 after more than 10 frames.
    */
   public final void advanceMessages() {
      if (this.lossPending) {
         if (this.scene.frameCounter > 15) {
            if (this.messageCursor < this.messages.length - 1) {
               ++this.messageCursor;
               this.scene.frameCounter = 0;
               return;
            }

            GameState.currentScene = this.scene.script.portals[this.pendingPortal][0];
            GameState.spawnIndex = this.scene.script.portals[this.pendingPortal][1];
            GameScreen.setState(0);
         }
      } else if (this.scene.frameCounter > 10) {
         this.messages = null;
         GameScene.mode = 0;
      }

   }

   /**
    * Steps lossIndex every 15 frames while losses show, and does nothing while
    * ResourceLoader.verifyChecksumB returns true. After the last line it clears the loss state and
    * finishes the dialog line, as the first-option path in handleKey does. If the dialog ends, it
    * closes the popup, restores the node and runs checkTriggers to choose mode 4 or 0.
    */
   public final void advanceLossSequence() {
      if (!ResourceLoader.verifyChecksumB()) {
         if (this.showingLosses && this.scene.frameCounter > 15) {
            // entries marked "0" are skipped
            do {
               ++this.lossIndex;
               this.scene.frameCounter = 0;
               if (this.lossIndex == this.lossTexts.length) {
                  this.showingLosses = false;
                  this.lossIndex = 0;
                  this.lossTexts = null;
                  this.scene.frameCounter = 0;
                  // lineDone lets advance() move on past the cost step.
                  this.popup.lineDone = true;
                  if (this.popup.advance()) {
                     this.popup.releaseMenuImages();
                     this.popup = null;
                     this.scene.dialogShown = false;
                     this.currentNode.position = this.savedPosition;
                     this.currentNode.extra = this.savedExtra;
                     this.checkTriggers();
                     if (this.rewarded) {
                        this.scene.frameCounter = 0;
                        GameScene.mode = 4;
                     } else {
                        GameScene.mode = 0;
                     }
                  }

                  // Returns even when advance is false, leaving the popup open with losses hidden.
                  return;
               }
            } while(this.lossTexts[this.lossIndex].equals("0"));

         }
      }
   }

   /**
    * Called per frame with the popup's shake state. Translations add up, so alternating +a and -a
    * keeps the view moving between two positions, and the final step translates by minus the whole
    * current translation. With amplitude 3 and shakeFrames 2, the frames translate by -3, +3, -3
    * and then back to the origin.
    */
   public final void applyShakeOffset(Graphics graphics) {
      // alternates the vertical offset while the counter runs, then undoes the translation
      if (this.popup.shaking) {
         int offsetX;
         int offsetY;
         // shakeFrames counts frames and shakeAmplitude is the amplitude; the sign alternates with
         // the parity of shakeFrames, and at the end the full translation is reversed.
         if (this.popup.shakeFrames-- < 0) {
            this.popup.shakeAmplitude = 0;
            this.popup.shakeFrames = 0;
            this.popup.shaking = false;
            offsetX = -graphics.getTranslateX();
            offsetY = -graphics.getTranslateY();
         } else if (this.popup.shakeFrames % 2 == 0) {
            offsetX = 0;
            offsetY = this.popup.shakeAmplitude;
         } else {
            offsetX = 0;
            offsetY = -this.popup.shakeAmplitude;
         }

         graphics.translate(offsetX, offsetY);
      }
   }

   /**
    * Only one layer is drawn per frame, in this priority: option menu, queue notice, choice, loss
    * lines, plain dialog.
    */
   public final void drawPopup(Graphics graphics) {
      if (this.popup.optionMenuOpen) {
         this.popup.drawOptionMenu(graphics);
      } else if (this.popup.queueNoticeOpen) {
         this.popup.drawQueueNotice(graphics);
      } else if (this.popup.choiceOpen) {
         this.popup.drawChoice(graphics);
      } else if (this.showingLosses) {
         this.drawLosses(graphics);
      } else {
         this.popup.drawDialog(graphics);
      }

      ++this.tickCount;
   }

   /**
    * Handles one key for the open popup. Key 5 (or -5) confirms: in an option menu the row is
    * optionScroll + selIdx; otherwise it closes or advances the dialog. Keys 8 and 2 (or -2 and
    * -1) move the highlight down and up. Keys 4 and 6 (or -3 and -4) are ignored.
    */
   public final void handleKey(int keyCode) {
      handled:
      switch (keyCode) {
         case -5:
         case Canvas.KEY_NUM5:
            if (this.popup.optionMenuOpen) {
               int option = this.popup.optionScroll + this.popup.selIdx;
               switch(DialogPanel.optionMenuType) {
                  case 0:
                     switch(option) {
                        case 0:
                           // The cost is partySize times 200 and the balance must be strictly
                           // greater; every member's stat 0 is then set back to its maximum.
                           if (GameData.tileMap[0][1] > GameData.partySize * 200) {
                              GameData.tileMap[0][1] -= GameData.partySize * 200;

                              // The loop covers four members whatever partySize is.
                              for(int member = 0; member < 4; ++member) {
                                 Hero.baseStats[member][0] = Hero.maxStats[member][0];
                              }

                              // Restarting in state 0 with spawn index 1 places the party at that
                              // spawn point.
                              GameState.spawnIndex = 1;
                              GameScreen.setState(0);
                           }
                           break handled;
                        // Row 1 closes the menu and dialog without any other effect.
                        case 1:
                           this.finishPopup();
                        default:
                           break handled;
                     }
                  case 1:
                     switch(option) {
                        // Rows 0 to 3 set one mode flag for state 5 before the popup is closed;
                        // row 4 only closes.
                        case 0:
                           GameScreen.setState(5);
                           GameScene.helpMode = true;
                           break;
                        case 1:
                           GameScreen.setState(5);
                           GameScene.buyMode = true;
                           break;
                        case 2:
                           GameScreen.setState(5);
                           GameScene.upgradeMode = true;
                           break;
                        case 3:
                           GameScreen.setState(5);
                           GameScene.sellMode = true;
                           break;
                        case 4:
                           break;
                        default:
                           break handled;
                     }

                     this.finishPopup();
                     break handled;
                  case 2:
                     switch(option) {
                        // Rows 0 and 1 open state 4 for buying or selling; row 2 only closes, and
                        // other rows return with the menu still open.
                        case 0:
                           GameScreen.setState(4);
                           GameScene.buyMode = true;
                           break;
                        case 1:
                           GameScreen.setState(4);
                           GameScene.sellMode = true;
                           break;
                        case 2:
                           break;
                        default:
                           return;
                     }

                     this.finishPopup();
                  default:
                     break handled;
               }
            } else if (this.tickCount > 3) {
               // Resetting the draw count stops one held key from acting on several frames in a
               // row.
               this.tickCount = 0;
               if (this.popup.choiceOpen) {
                  // Row 0 is the first choice: its costs are charged, and if they were paid the
                  // loss lines play before the dialog moves on.
                  if (this.popup.selIdx == 0) {
                     this.popup.choiceOpen = false;
                     if (this.applyCosts()) {
                        this.showingLosses = true;
                        this.scene.frameCounter = 0;
                        break;
                     }

                     // Nothing was charged, so the dialog line is finished at once and, if the
                     // dialog ends, triggers are checked.
                     this.showingLosses = false;
                     this.popup.lineDone = true;
                     if (this.popup.advance()) {
                        this.popup.releaseMenuImages();
                        this.popup = null;
                        this.scene.dialogShown = false;
                        this.currentNode.position = this.savedPosition;
                        this.currentNode.extra = this.savedExtra;
                        this.checkTriggers();
                        if (this.rewarded) {
                           this.scene.frameCounter = 0;
                           GameScene.mode = 4;
                        } else {
                           GameScene.mode = 0;
                        }
                     }
                     break;
                  }

                  // Any other row closes the popup without checking triggers, so no rewards are
                  // paid.
                  this.popup.releaseMenuImages();
                  this.popup = null;
                  this.scene.dialogShown = false;
                  this.currentNode.position = this.savedPosition;
                  this.currentNode.extra = this.savedExtra;
                  GameScene.mode = 0;
                  break;
               }

               // A queue notice closes at once without checking triggers.
               if (this.popup.queueNoticeOpen) {
                  this.popup.releaseMenuImages();
                  this.popup = null;
                  this.scene.dialogShown = false;
                  this.currentNode.position = this.savedPosition;
                  this.currentNode.extra = this.savedExtra;
                  GameScene.mode = 0;
               } else {
                  // Confirm is ignored while loss lines play; advanceLossSequence ends them
                  // itself.
                  if (this.showingLosses) {
                     break;
                  }

                  if (this.popup.advance()) {
                     this.popup.releaseMenuImages();
                     this.popup = null;
                     this.scene.dialogShown = false;
                     this.currentNode.position = this.savedPosition;
                     this.currentNode.extra = this.savedExtra;
                     this.checkTriggers();
                     if (this.rewarded) {
                        this.scene.frameCounter = 0;
                        GameScene.mode = 4;
                     } else {
                        GameScene.mode = 0;
                     }
                     break;
                  }

                  // A stopped dialog closes the same way as one that has ended.
                  if (this.popup.stopped) {
                     this.popup.releaseMenuImages();
                     this.popup = null;
                     this.scene.dialogShown = false;
                     this.currentNode.position = this.savedPosition;
                     this.currentNode.extra = this.savedExtra;
                     this.checkTriggers();
                     if (this.rewarded) {
                        this.scene.frameCounter = 0;
                        GameScene.mode = 4;
                     } else {
                        GameScene.mode = 0;
                     }
                  }
               }
            }
            break;
         case -4:
         case Canvas.KEY_NUM6:
            return;
         case -3:
         case Canvas.KEY_NUM4:
            return;
         case -2:
         case Canvas.KEY_NUM8:
            if (this.popup.optionMenuOpen) {
               switch(DialogPanel.optionMenuType) {
                  case 0:
                     // Menu 0 has rows 0 to 1 and menu 2 rows 0 to 2; menu 1 scrolls optionScroll
                     // from 0 to 2 past row 2.
                     this.popup.selIdx = ++this.popup.selIdx > 1 ? 1 : this.popup.selIdx;
                     break handled;
                  case 1:
                     ++this.popup.selIdx;
                     if (this.popup.selIdx > 2) {
                        --this.popup.selIdx;
                        ++this.popup.optionScroll;
                        if (this.popup.optionScroll > 2) {
                           --this.popup.optionScroll;
                           break handled;
                        }
                     }
                     break handled;
                  case 2:
                     this.popup.selIdx = ++this.popup.selIdx > 2 ? 2 : this.popup.selIdx;
                  default:
                     break handled;
               }
            } else {
               // Outside a menu, down highlights choice row 1 and up row 0. menuOffset1 and
               // menuOffset2 take 0 or -20 so that only the highlighted row is offset.
               this.popup.selIdx = 1;
               this.popup.menuOffset1 = 0;
               this.popup.menuOffset2 = -20;
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            if (this.popup.optionMenuOpen) {
               switch(DialogPanel.optionMenuType) {
                  case 0:
                  case 2:
                     this.popup.selIdx = --this.popup.selIdx < 0 ? 0 : this.popup.selIdx;
                     break handled;
                  case 1:
                     // In menu 1, moving up from row 0 scrolls instead, and stops at optionScroll
                     // 0.
                     --this.popup.selIdx;
                     if (this.popup.selIdx < 0) {
                        this.popup.selIdx = 0;
                        --this.popup.optionScroll;
                        if (this.popup.optionScroll < 0) {
                           this.popup.optionScroll = 0;
                           break handled;
                        }
                     }
                  default:
                     break handled;
               }
            } else {
               this.popup.selIdx = 0;
               this.popup.menuOffset2 = 0;
               this.popup.menuOffset1 = -20;
            }
      }

   }

   /**
    * Marks the current line finished and drawn so advance can move on. If the dialog ends, it
    * closes the popup and restores the node without checkTriggers, so no rewards are paid from an
    * option menu.
    */
   private void finishPopup() {
      this.popup.optionMenuOpen = false;
      this.popup.lineDone = true;
      this.popup.drawn = true;
      if (this.popup.advance()) {
         this.popup.releaseMenuImages();
         this.popup = null;
         this.scene.dialogShown = false;
         this.currentNode.position = this.savedPosition;
         this.currentNode.extra = this.savedExtra;
         GameScene.mode = 0;
      }

   }
}

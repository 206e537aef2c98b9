import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameRenderer {
    GameState game = null;
    
    // HUD offset - di chuyển toàn bộ HUD lên trên
    private int hudOffsetY = -118;
    
    // Field cho hiệu ứng bar flash
    private int barFlipLeft;  // Hiệu ứng cho thanh máu bên trái
    private int barFlipRight; // Hiệu ứng cho thanh năng lượng bên phải
    private int peakValue = -1; // Giá trị thanh tích lũy khi bắt đầu trạng thái 4
    private boolean pulseActive; // Nhân vật đang ở trạng thái 4
    private int pulseFlip;      // Hiệu ứng cho thanh tích lũy
    
    public FrameRenderer(GameState game) {
        this.game = game;
    }
    
    public final void drawFrame() {
        if (this.game == null) {
            return;
        }
        Graphics savedGraphics = this.game.graphics;

        // Vẽ lên ảnh đệm riêng khi cờ màn hình 4 hoặc 8 bật
        boolean flaggedScreen = this.game.screenFlags[4] || this.game.screenFlags[8];
        // On flagged screens, step 0 renders this frame into a new screen-sized offscreen image
        // that is cleared first. Steps 1 to 19 return before drawing anything, so that image keeps
        // the step-0 picture. The early return skips the restore at the end, but on those frames
        // this method has not replaced the Graphics.
        if (flaggedScreen) {
            if (this.game.transitionStep == 0) {
                this.game.offscreenImage = null;
                this.game.offscreenImage = Image.createImage(this.game.screenWidth, this.game.screenHeight);
                this.game.graphics = this.game.offscreenImage.getGraphics();
                this.game.setColor(0);
                this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
            } else if (this.game.transitionStep <= 19) {
                return;
            }
        }
        if (this.game.mapObjects != null) {
            // In state 6 the terrain pass is skipped, and the grid walk draws only the player,
            // units and effects. With flashState 2, even ticks cover all of that with a colour
            // chosen by flashMode, and odd ticks draw the terrain over it. The flash image for
            // that mode is then drawn at the player.
            if (this.game.player.state == 6) {
                for (int row = this.game.firstRow; row < this.game.lastRow; row++) {
                    for (int column = this.game.firstColumn; column < this.game.lastColumn; column++) {
                        if (row == this.game.player.tileRow && column == this.game.player.tileColumn) {
                            this.game.player.draw(-this.game.cameraX, -this.game.cameraY);
                        }
                        this.drawUnitsAt(row, column, -this.game.cameraX, -this.game.cameraY);
                        this.drawEffectsAt(row, column, -this.game.cameraX, -this.game.cameraY);
                    }
                }
                if (this.game.player.flashState == 2) {
                    if (this.game.tick % 2 == 0) {
                        if (this.game.flashMode == 0) {
                            this.game.setColor(16711680);
                        } else if (this.game.flashMode == 1) {
                            this.game.setColor(23468);
                        }
                        this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                    } else {
                        this.drawTerrain(this.game.graphics);
                    }
                    if (this.game.flashMode == 0) {
                        this.game.drawImage(this.game.redFlashImage, this.game.player.x, this.game.player.y, 20);
                    } else if (this.game.flashMode == 1) {
                        this.game.drawImage(this.game.blueFlashImage, this.game.player.x, this.game.player.y, 20);
                    }
                }
            } else {
                this.drawTerrain(this.game.graphics);
                if (this.game.decorationsVisible) {
                    this.game.applyClip(false);
                    for (int i1 = 0; i1 < this.game.decorations.size(); i1++) {
                        Decoration decoration;
                        if ((decoration = (Decoration) this.game.decorations.elementAt(i1)).visible) {
                            this.game.drawImage(this.game.decorationImage, decoration.baseX + decoration.offsetX - this.game.cameraX, decoration.baseY + decoration.offsetY - this.game.cameraY, 20);
                        }
                    }
                }
                // An active projectile loses a tick of lifetime, steers toward a point 30 px above
                // the player and updates before the removal check. A projectile that turns
                // inactive here is removed without being drawn. After a removal the index steps
                // back so the element shifted into this slot is not skipped.
                for (int i1 = 0; i1 < this.game.projectiles.size(); i1++) {
                    Projectile projectile;
                    if ((projectile = (Projectile) this.game.projectiles.elementAt(i1)).active) {
                        projectile.lifetime--;
                        projectile.aimAt(this.game.player.posX, this.game.player.posY - 30);
                        projectile.update();
                        projectile.updateStatus();
                    }
                    if (!projectile.active) {
                        this.game.projectiles.removeElementAt(i1);
                        i1--;
                    } else {
                        projectile.draw(this.game, -this.game.cameraX, -this.game.cameraY);
                    }
                }
                if (this.game.layersScrolling) {
                    // Each of the six layer offsets grows by the next entry of its own speed
                    // table. The index wraps to 0 at the table's end, so the speeds repeat in a
                    // cycle.
                    this.game.drawImage(this.game.firstLayerImage, 0, this.game.layerOffsets[0] += this.game.layerSpeeds[0][this.game.layerSpeedIndices[0]], 20);
                    this.game.layerSpeedIndices[0]++;
                    if (this.game.layerSpeedIndices[0] >= this.game.layerSpeeds[0].length) {
                        this.game.layerSpeedIndices[0] = 0;
                    }
                    this.game.drawImage(this.game.firstLayerImage, 18, this.game.layerOffsets[1] += this.game.layerSpeeds[1][this.game.layerSpeedIndices[1]], 20);
                    this.game.layerSpeedIndices[1]++;
                    if (this.game.layerSpeedIndices[1] >= this.game.layerSpeeds[1].length) {
                        this.game.layerSpeedIndices[1] = 0;
                    }
                    this.game.drawImage(this.game.secondLayerImage, 0, this.game.layerOffsets[2] += this.game.layerSpeeds[2][this.game.layerSpeedIndices[2]], 20);
                    this.game.layerSpeedIndices[2]++;
                    if (this.game.layerSpeedIndices[2] >= this.game.layerSpeeds[2].length) {
                        this.game.layerSpeedIndices[2] = 0;
                    }
                    this.game.drawImage(this.game.firstLayerImage, 0, this.game.layerOffsets[3] += this.game.layerSpeeds[3][this.game.layerSpeedIndices[3]], 20);
                    this.game.layerSpeedIndices[3]++;
                    if (this.game.layerSpeedIndices[3] >= this.game.layerSpeeds[3].length) {
                        this.game.layerSpeedIndices[3] = 0;
                    }
                    this.game.drawImage(this.game.secondLayerImage, 0, this.game.layerOffsets[4] += this.game.layerSpeeds[4][this.game.layerSpeedIndices[4]], 20);
                    this.game.layerSpeedIndices[4]++;
                    if (this.game.layerSpeedIndices[4] >= this.game.layerSpeeds[4].length) {
                        this.game.layerSpeedIndices[4] = 0;
                    }
                    this.game.drawImage(this.game.thirdLayerImage, 0, this.game.layerOffsets[5] += this.game.layerSpeeds[5][this.game.layerSpeedIndices[5]], 20);
                    this.game.layerSpeedIndices[5]++;
                    if (this.game.layerSpeedIndices[5] >= this.game.layerSpeeds[5].length) {
                        this.game.layerSpeedIndices[5] = 0;
                    }
                }
            }
            // markerStep walks the marker sequence for progressFlags[47]. The bounds check stops
            // drawing once the step reaches the end. Value 10 uses no sequence and draws four
            // icons instead.
            if (this.game.progressFlags[47] > 0 && this.game.progressFlags[47] != 10 && this.game.markerStep < this.game.markerSequences[this.game.progressFlags[47]].length) {
                this.drawFocusMarker(this.game.markerSequences[this.game.progressFlags[47]][this.game.markerStep]);
            } else if (this.game.progressFlags[47] == 10) {
                // The four icons form a cross around the player: icon 2 is 80 px up, icons 4 and 6
                // are 40 px to either side, and icon 8 is 10 px below.
                this.drawIconAt(2, this.game.player.posX - this.game.cameraX - 15, this.game.player.posY - this.game.cameraY - 80);
                this.drawIconAt(4, this.game.player.posX - this.game.cameraX - 15 - 40, this.game.player.posY - this.game.cameraY - 40);
                this.drawIconAt(6, this.game.player.posX - this.game.cameraX - 15 + 40, this.game.player.posY - this.game.cameraY - 40);
                this.drawIconAt(8, this.game.player.posX - this.game.cameraX - 15, this.game.player.posY - this.game.cameraY + 10);
            } else if (this.game.markerTimer > 0 && !this.game.markerSuppressed) {
                this.drawFocusMarker(5);
            }
            if (this.game.highlightVisible) {
                this.game.setColor(this.game.highlightColor);
                this.game.fillRect(this.game.highlightX - this.game.cameraX, this.game.highlightY - this.game.cameraY, this.game.highlightWidth, this.game.highlightHeight);
            }
        }
        // statusText must not be null, and the literal text "null" hides it.
        if (!this.game.statusText.equals("null") && !this.game.inCutscene) {
            this.game.drawLabel(this.game.statusText, this.game.screenWidth - this.game.font.stringWidth(this.game.statusText), 0, 0, 16777215);
        }
        if (!this.game.inCutscene && this.game.phase > 3 && this.game.subState == 401
                && this.game.progressFlags[49] == 0 && this.game.mapId != 54) {
            // A valid focused unit gets the wide gauge in slot 3 at x 17. Once that unit is dead
            // it is unfocused, and slot 2's drop is rearmed.
            if (this.game.focusedUnitIndex != -1 && this.game.units.length > this.game.focusedUnitIndex) {
                this.drawGauge(this.game.units[this.game.focusedUnitIndex], 3, true, 17, 7);
                if (!this.game.units[this.game.focusedUnitIndex].alive) {
                    this.game.focusedUnitIndex = -1;
                    this.game.gaugeY[2] = -26;
                    this.game.gaugeVelocity[2] = 20;
                    this.game.gaugeBounce[2] = -1;
                }
                // A gauge slot stays up while its timer counts down. At 0 the slot is cleared, the
                // timer returns to 30 and the drop restarts from y -26 with velocity 20.
                if (this.game.gaugeUnitIndices[2] != -1) {
                    this.drawGauge(this.game.units[this.game.gaugeUnitIndices[2]], 2, false, 164, 7);
                    
                    this.game.gaugeTimers[2]--;
                    if (this.game.gaugeTimers[2] == 0) {
                        this.game.gaugeUnitIndices[2] = -1;
                        this.game.gaugeTimers[2] = 30;
                        this.game.gaugeY[2] = -26;
                        this.game.gaugeVelocity[2] = 20;
                        this.game.gaugeBounce[2] = -1;
                    }
                }
            } else {
                // Hiển thị team units
                for (int i = 0; i < 3; i++) {
                    // With no focused unit, up to three gauges sit 73 px apart at x 17, 90 and
                    // 163.
                    if (this.game.gaugeUnitIndices[i] != -1 && this.game.units.length > this.game.gaugeUnitIndices[i]) {
                        this.drawGauge(this.game.units[this.game.gaugeUnitIndices[i]], i, false, 17 + i * 73, 7);
                        this.game.gaugeTimers[i]--;
                        if (this.game.gaugeTimers[i] == 0) {
                            this.game.gaugeUnitIndices[i] = -1;
                            this.game.gaugeTimers[i] = 30;
                            this.game.gaugeY[i] = -26;
                            this.game.gaugeVelocity[i] = 20;
                            this.game.gaugeBounce[i] = -1;
                        }
                    }
                }
            }
            { // health bar
                // The fill is hp[1] over hp[0] scaled to 72 px, and hp[0] must be nonzero: 30 of
                // 120 gives 18 px. lowHp is a fifth of hp[0], so at 120 the bar blinks below 24.
                int hp = this.game.player.hp[1];
                int lowHp = this.game.player.hp[0] / 5;
                int fillHeight = hp * 72 / this.game.player.hp[0];
                int blink = 0;
                // With hudOffsetY at -118, the bar starts 118 px above the bottom. On a 320 px
                // screen barY is 202, and the 72 px fill ends at y 281.
                int barY = this.game.screenHeight + (this.hudOffsetY);
                this.game.drawImage(this.game.barFillImage, 3, barY + 7, 0);
                // Nhấp nháy khi máu dưới 1/5
                if (hp < lowHp) {
                    blink = 1;
                }
                if (blink != 0) {
                    // While blinking, the colour alternates every frame because the flip counter
                    // cycles 0, 1, 0.
                    if (this.barFlipLeft == 0) {
                        this.game.setColor(14293504);
                    } else {
                        this.game.setColor(16761681);
                    }
                    this.barFlipLeft++;
                    if (this.barFlipLeft > 1) {
                        this.barFlipLeft = 0;
                    }
                } else {
                    this.game.setColor(14293504);
                }
                this.game.fillRect(3, barY + 7 + 72 - fillHeight, 3, fillHeight);
                // The clip confines the extra columns to the filled height. Beside the 3 px column
                // at x 3 sit a 3 px column at x 6 and a 4 px column at x 9. These cover at most
                // the bottom 7 and 5 px, and less when the fill is lower.
                this.game.setClip(3, barY + 7 + 72 - fillHeight, 13, fillHeight);
                if (fillHeight < 7) {
                    this.game.fillRect(6, barY + 7 + 72 - fillHeight, 3, fillHeight);
                } else {
                    this.game.fillRect(6, barY + 7 + 72 - 7, 3, 7);
                }
                if (fillHeight < 5) {
                    this.game.fillRect(9, barY + 7 + 72 - fillHeight, 4, fillHeight);
                } else {
                    this.game.fillRect(9, barY + 7 + 72 - 5, 4, 5);
                }
                // The clip goes back to the full screen before the frame and icon are drawn over
                // the fill.
                this.game.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                this.game.drawImage(this.game.barFrameImage, 0, barY, 0);
                this.game.drawClip(0, 0, 15, 14, 7, barY + 72 + 8 - 2, this.game.barIconsImage);
            }
            { // energy bar
                // The fill scales mana[1] over mana[0] to 72 px, and mana[0] must be nonzero.
                int fillHeight = this.game.player.mana[1] * 72 / this.game.player.mana[0];
                int blink = 0;
                int barX = this.game.screenWidth - this.game.barFrameImage.getWidth();
                int barY = this.game.screenHeight + (this.hudOffsetY);
                this.game.drawImageMirrored(this.game.barFillImage, barX + 9, barY + 7);
                // The bar blinks while mana reaches manaRequired, the same condition that shows
                // the skill slots.
                if (this.game.player.mana[1] >= this.game.player.manaRequired) {
                    blink = 1;
                }
                if (blink != 0) {
                    if (this.barFlipRight == 0) {
                        this.game.setColor(37036);
                    } else {
                        this.game.setColor(55289);
                    }
                    this.barFlipRight++;
                    if (this.barFlipRight > 1) {
                        this.barFlipRight = 0;
                    }
                } else {
                    this.game.setColor(37036);
                }
                this.game.fillRect(barX + 21, barY + 7 + 72 - fillHeight, 3, fillHeight);
                // The two short columns are always drawn at full size, and the clip trims them to
                // the fill. A 3 px fill shows only their bottom 3 px.
                this.game.setClip(barX + 11, barY + 7 + 72 - fillHeight, 13, fillHeight);
                this.game.fillRect(barX + 18, barY + 7 + 72 - 7, 3, 7);
                this.game.fillRect(barX + 14, barY + 7 + 72 - 5, 4, 5);
                this.game.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                this.game.drawImageMirrored(this.game.barFrameImage, barX, barY);
                this.game.drawClip(15, 0, 15, 14, barX + 3, barY + 72 + 8 - 2, this.game.barIconsImage);
            }
            { // charge bar
                boolean charging = false;
                if (this.game.player.state == 4) {
                    charging = true;
                }
                if (this.game.player.level >= 5) {
                    int charge = this.game.player.gauge[1];
                    // The fill scales gauge[1] over gauge[0] to 0-100 px; gauge[0] must be
                    // nonzero.
                    int fillWidth = charge * 100 / this.game.player.gauge[0];
                    // Shift binds looser than minus, so this is (screenWidth - image width) / 2,
                    // which centres the bar: 240 and 200 give 20.
                    int barX = this.game.screenWidth - this.game.chargeBarImage.getWidth() >> 1;
                    int barY = this.game.screenHeight - this.game.chargeBarImage.getHeight();
                    { // Pulse
                        // peakValue holds the charge from the first frame of state 4 and goes back
                        // to -1 on leaving that state. The bar flashes once the charge has fallen
                        // 10 or more below that value. A charge that started at 60 flashes from 50
                        // down.
                        boolean pulse = false;
                        if (charging) {
                            this.pulseActive = true;
                            if (this.peakValue == -1) {
                                this.peakValue = charge;
                            }
                        } else {
                            this.pulseActive = false;
                            this.peakValue = -1;
                        }
                        if (this.pulseActive && this.peakValue - charge >= 10) {
                            pulse = true;
                        }
                        for (int segment = 0; segment < 7; segment++) {
                            this.game.drawImage(this.game.gaugeSegmentImage, (this.game.screenWidth - this.game.chargeBarImage.getWidth() >> 1) + 10 + segment * this.game.gaugeSegmentImage.getWidth(), this.game.screenHeight - this.game.chargeBarImage.getHeight() + 13, 0);
                        }
                        if (pulse) {
                            if (this.pulseFlip == 0) {
                                this.game.setColor(16740352);
                            } else {
                                this.game.setColor(12888964);
                            }
                            this.pulseFlip++;
                            if (this.pulseFlip > 1) {
                                this.pulseFlip = 0;
                            }
                        } else {
                            this.game.setColor(12888964);
                        }
                        this.game.fillRect(barX + 21, barY + 13, fillWidth, 3);
                        this.game.drawImage(this.game.chargeBarImage, barX, barY, 0);
                        this.game.drawClip(30, 0, 11, 14, barX + 4, barY + 4, this.game.barIconsImage);
                        if (charging) {
                            // The cursor sits at the right end of the fill and shows only while
                            // charging.
                            this.game.drawImage(this.game.chargeCursorImage, barX + 21 + fillWidth, barY + 13 + 1, 3);
                        }
                    }
                }
            }
            { // Effects
                { // skill base
                    int slotX = this.game.screenWidth - 108;
                    int slotY = this.game.screenHeight - 37;
                    // Slot 0 also needs a level of at least skillLevels[1]; slot 1 has no level
                    // check. The slots are 33 px apart, starting at screenWidth - 108.
                    if (this.game.player.mana[1] >= this.game.player.manaRequired) {
                        for (int slot = 0; slot < 2; slot++) {
                            if (this.game.player.level >= this.game.player.skillLevels[1] || slot != 0) {
                                this.game.drawImage(this.game.slotImage, slotX + slot * 33 + 3, slotY + 3, 0);
                                this.game.drawImage(this.game.skillSlotImage, slotX + slot * 33, slotY, 0);
                                if (slot == 1) {
                                    this.game.drawClip(0, 0, 7, 8, slotX + 33 + 23, slotY + 17, this.game.skillKeyImage);
                                    this.game.drawRegion(slotX + 33 + 5, slotY + 6, 16, 16, 0, this.game.skillIconsImage);
                                } else {
                                    this.game.drawClip(14, 0, 7, 8, slotX + 23, slotY + 17, this.game.skillKeyImage);
                                    this.game.drawRegion(slotX + 5, slotY + 6, 16, 16, 1, this.game.skillIconsImage);
                                }
                                this.game.drawAnimation(this.game.graphics, this.game.skillAnimationId, this.game.tick % this.game.animations.frames[this.game.skillAnimationId].length, slotX + slot * 33 + 5, slotY + 2);
                            }
                        }
                    }
                    // Phím mềm
                    this.game.drawSoftKeyLeft("", 0);
                    this.game.drawClip(16, 0, 16, 14, 8, this.game.screenHeight - 13, this.game.softKeyImage);
                    this.game.drawSoftKeyRight("", 0);
                    this.game.drawClip(0, 0, 16, 14, this.game.screenWidth - 13 - 10, this.game.screenHeight - 13, this.game.softKeyImage);
                }
                { // Combo counter
                    if (this.game.comboCount > 0) {
                        // comboFrame advances once per frame and stops at the last frame of digit
                        // 0's animation. Every digit and the label use that same frame, so the
                        // other digit animations need at least that many frames.
                        this.game.comboFrame = ++this.game.comboFrame > this.game.animations.frames[this.game.digitAnimations[0]].length - 1 ? this.game.animations.frames[this.game.digitAnimations[0]].length - 1 : this.game.comboFrame;
                        String s = String.valueOf(this.game.comboCount);
                        for (int i = 0; i < s.length(); i++) {
                            int digit = Integer.parseInt(s.substring(i, i + 1));
                            // The digits are right-aligned 24 px apart, ending at screenWidth -
                            // 105. For 123 on a 240 px screen they sit at 87, 111 and 135. Entries
                            // 0 to 9 of digitAnimations are digits, and entry 10 is the label.
                            this.game.drawAnimation(this.game.graphics, this.game.digitAnimations[digit], this.game.comboFrame, this.game.screenWidth - 55 - 50 - (s.length() - 1 - i) * 24, 65);
                        }
                        this.game.drawAnimation(this.game.graphics, this.game.digitAnimations[10], this.game.comboFrame, this.game.screenWidth - 55, 50);
                    }
                }
            }
        }
        // Lifetime drops and the text moves before the removal check, so a text with lifetime 1 is
        // removed without being drawn. Style 0 rises 4 px per frame, style 2 rises 2 px and style
        // 1 stays put.
        for (int i = 0; i < this.game.floatingTexts.size(); i++) {
            FloatingText floating;
            (floating = (FloatingText) this.game.floatingTexts.elementAt(i)).lifetime--;
            if (floating.style == 0) {
                floating.y -= 4;
            } else if (floating.style == 2) {
                floating.y -= 2;
            }
            if (floating.lifetime <= 0) {
                this.game.floatingTexts.removeElementAt(i);
                i--;
            } else {
                int length = String.valueOf(floating.text).length();
                if (floating.style == 0) {
                    // This shifts left by 4 px per character, half of the 8 px digit width.
                    this.game.drawDigits(this.game.smallDigitsImage, GameState.parseNumber(floating.text), floating.x - (length << 2) - this.game.cameraX, floating.y - 6 - this.game.cameraY, 8, 12);
                } else if (floating.style == 1) {
                    this.game.drawDigits(this.game.largeDigitsImage, GameState.parseNumber(floating.text), floating.x - length * 12 - this.game.cameraX, floating.y - 33 - this.game.cameraY, 14, 20);
                } else if (floating.style == 2) {
                    if (this.game.tick % 2 == 0) {
                        this.game.drawLabel(floating.text, floating.x - (this.game.stringWidth(floating.text) >> 1) - this.game.cameraX + 2, floating.y - 23 - this.game.cameraY, 16744192, 16777215);
                    } else {
                        this.game.drawLabel(floating.text, floating.x - (this.game.stringWidth(floating.text) >> 1) - this.game.cameraX + 2, floating.y - 23 - this.game.cameraY, 16719104, 16777215);
                    }
                }
            }
        }
        { // Action target
            if (this.game.player.state == 6) {
                if (this.game.player.targetMode == 1) {
                    this.drawFocusMarker(this.game.targetMarker);
                } else if (this.game.player.targetMode == 3) {
                    this.drawFocusMarker(12);
                }
            }
        }
        
        if (this.game.inCutscene) {
            
            int frameWidth = 0;
            switch (this.game.scene) {
                case 0: {
                    if (this.game.sceneTick > 50 && this.game.sceneTick <= 55) {
                    }
                    break;
                }
                case 1: {
                    this.game.setColor(0);
                    this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                    // The three 38 px strips come from image rows 72, 110 and 148. Stacked, they
                    // are 114 px tall and centred vertically. Each strip flickers on odd timer
                    // values during its own 4-frame window, then stays once the next strip starts.
                    if (this.game.sceneTick < 4) {
                        if (this.game.sceneTick % 2 == 1) {
                            this.game.drawClip(0, 72, this.game.screenWidth, 38, 0, this.game.screenHeight - 114 >> 1, this.game.cutsceneImage);
                        }
                        break;
                    }
                    if (this.game.sceneTick < 8) {
                        this.game.drawClip(0, 72, this.game.screenWidth, 38, 0, this.game.screenHeight - 114 >> 1, this.game.cutsceneImage);
                        if (this.game.sceneTick % 2 == 1) {
                            this.game.drawClip(0, 110, this.game.screenWidth, 38, 0, (this.game.screenHeight - 114 >> 1) + 38, this.game.cutsceneImage);
                        }
                        break;
                    }
                    if (this.game.sceneTick < 12) {
                        this.game.drawClip(0, 72, this.game.screenWidth, 38, 0, this.game.screenHeight - 114 >> 1, this.game.cutsceneImage);
                        this.game.drawClip(0, 110, this.game.screenWidth, 38, 0, (this.game.screenHeight - 114 >> 1) + 38, this.game.cutsceneImage);
                        if (this.game.sceneTick % 2 == 1) {
                            this.game.drawClip(0, 148, this.game.screenWidth, 38, 0, (this.game.screenHeight - 114 >> 1) + 76, this.game.cutsceneImage);
                        }
                        break;
                    }
                    // After 12 frames the three strips slide apart: the top and bottom strips move
                    // left and the middle one moves right. Each frame adds 2 × sceneTick to
                    // the offsets, so the slide speeds up: timer 12 moves 24 px and timer 13 moves
                    // 26 px.
                    this.game.slideOffsets[0] -= this.game.sceneTick << 1;
                    this.game.slideOffsets[1] += this.game.sceneTick << 1;
                    this.game.slideOffsets[2] -= this.game.sceneTick << 1;
                    this.game.drawClip(this.game.slideOffsets[0], 72, this.game.screenWidth, 38, 0, this.game.screenHeight - 114 >> 1, this.game.cutsceneImage);
                    this.game.drawClip(this.game.slideOffsets[1], 110, this.game.screenWidth, 38, 0, (this.game.screenHeight - 114 >> 1) + 38, this.game.cutsceneImage);
                    this.game.drawClip(this.game.slideOffsets[2], 148, this.game.screenWidth, 38, 0, (this.game.screenHeight - 114 >> 1) + 76, this.game.cutsceneImage);
                    break;
                }
                case 3:
                case 4: {
                    if (this.game.scene <= 4) {
                        this.game.setColor(16777215);
                        this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                        frameWidth = this.game.borderImage.getWidth() / 3;
                        // The frame count is the width divided by the frame width, rounded up, so
                        // the last frame may run past the right edge. A 150 px border image has 50
                        // px frames, which gives 5 frames on a 240 px screen. Frame 1 of the three
                        // is the one tiled.
                        int frameCount = this.game.screenWidth / frameWidth + (this.game.screenWidth % frameWidth != 0 ? 1 : 0);
                        for (int i = 0; i < frameCount; i++) {
                            this.game.drawRegion(i * frameWidth, -5, frameWidth, this.game.borderImage.getHeight(), 1, this.game.borderImage);
                        }
                        this.game.drawImage(this.game.titleImage, this.game.actorX, this.game.actorY, 17);
                        for (int i = 0; i < frameCount; i++) {
                            this.game.drawRegion(i * frameWidth, this.game.screenHeight - this.game.borderImage.getHeight() + 5, frameWidth, this.game.borderImage.getHeight(), 1, this.game.borderImage);
                        }
                    }
                    // Phase 4 draws everything phase 3 does, then redraws both borders with the
                    // subtitle between them.
                    if (this.game.scene != 4) break;
                    frameWidth = this.game.borderImage.getWidth() / 3;
                    int frameCount = this.game.screenWidth / frameWidth + (this.game.screenWidth % frameWidth != 0 ? 1 : 0);
                    for (int i = 0; i < frameCount; i++) {
                        this.game.drawRegion(i * frameWidth, -5, frameWidth, this.game.borderImage.getHeight(), 1, this.game.borderImage);
                    }
                    this.game.drawImage(this.game.subtitleImage, this.game.otherX, this.game.otherY, 20);
                    for (int i = 0; i < frameCount; i++) {
                        this.game.drawRegion(i * frameWidth, this.game.screenHeight - this.game.borderImage.getHeight() + 5, frameWidth, this.game.borderImage.getHeight(), 1, this.game.borderImage);
                    }
                    break;
                }
                case 6: {
                    // The ripple ends after 20 steps, or at once when there is no image, and hands
                    // over to phase 7 with a fresh timer.
                    if (this.game.transitionStep >= 20 || this.game.cutsceneImage == null) {
                        this.game.scene = 7;
                        this.game.sceneTick = 0;
                        break;
                    }
                    // transitionTick returns to 0 every time it reaches 1, so transitionStep rises
                    // by one per frame and the ripple dies out over 20 frames.
                    this.game.transitionTick++;
                    if (this.game.transitionTick == 1) {
                        this.game.transitionStep++;
                        this.game.transitionTick = 0;
                    }
                    int imageWidth = this.game.cutsceneImage.getWidth();
                    this.game.cutsceneImage.getHeight();
                    int imageX = this.game.screenWidth - imageWidth >> 1;
                    if (this.game.transitionStep <= 20) {
                        // Hiệu ứng gợn sóng theo từng dòng quét
                        int wave = this.game.tick % 40;
                        for (int i = 0; i < this.game.screenHeight; i++) {
                            int waveIndex;
                            // Each scanline advances the wave phase by one and wraps at 40, so
                            // neighbouring lines are one phase apart and the pattern shifts with
                            // tick. waveIndex forms a triangle over the phase: 0 up to 9 and back
                            // to 0 for phases 0-19, then the same again for 20-39. waveOffsets
                            // therefore needs at least 10 entries.
                            if ((wave = ++wave >= 40 ? 0 : wave) < 0) {
                                waveIndex = 0;
                            } else if (wave < 10) {
                                waveIndex = wave;
                            } else if (wave < 20) {
                                waveIndex = -(wave - 19);
                            } else if (wave < 30) {
                                waveIndex = wave - 20;
                            } else {
                                waveIndex = -(wave - 20 - 19);
                            }
                            // Phases below 20 shift the line left and the rest shift it right. The
                            // shift is scaled by (20 - transitionStep) / 20. An offset of 10 moves
                            // 10 px at step 0, 5 px at step 10 and nothing at step 20.
                            if (wave < 20) {
                                this.game.drawClip(0, i, imageWidth, 1, imageX - this.game.waveOffsets[waveIndex] * (20 - this.game.transitionStep) / 20, i + 0, this.game.cutsceneImage);
                                continue;
                            }
                            this.game.drawClip(0, i, imageWidth, 1, imageX + this.game.waveOffsets[waveIndex] * (20 - this.game.transitionStep) / 20, i + 0, this.game.cutsceneImage);
                        }
                    }
                    
                    break;
                }
                case 7:
                case 8:
                case 9: {
                    this.game.drawImage(this.game.cutsceneImage, 0, this.game.cutsceneImageY, 20);
                    // Phases 7 to 9 build on each other: 7 shows the logo, 8 adds the caption and
                    // 9 adds the prompt.
                    if (this.game.scene >= 7) {
                        this.game.drawImage(this.game.logoImage, this.game.actorX, this.game.actorY, 20);
                    }
                    if (this.game.scene >= 8) {
                        this.game.drawImage(this.game.captionImage, this.game.bannerX, this.game.bannerY, 20);
                    }
                    if (this.game.scene >= 9) {
                        // The prompt swaps its fill and outline colours every 3 ticks.
                        if (this.game.tick % 6 < 3) {
                            this.game.drawText("Nhấn phím bất kỳ", 999, this.game.screenHeight - this.game.fontHeight - 2, 0, 16777215, 20);
                            break;
                        }
                        this.game.drawText("Nhấn phím bất kỳ", 999, this.game.screenHeight - this.game.fontHeight - 2, 16777215, 0, 20);
                    }
                    break;
                }
                default:
                    break;
            }
            // The skip label shows in every phase except 9, where the prompt takes its place.
            if (this.game.scene != 9) {
                this.game.drawLabel("Bỏ qua", this.game.screenWidth - this.game.stringWidth("Bỏ qua"), this.game.screenHeight - this.game.fontHeight - 2, 0, 16777215);
            }
        }
        {
            // This restores the Graphics captured on entry, so the offscreen redirect set at
            // transition step 0 lasts for only one frame.
            this.game.graphics = savedGraphics;
        }
    }

    private void drawFocusMarker(int marker) {
        // The marker is placed 15 px left of and 80 px above the player when that point stays 20
        // px inside the sides, at most 5 px above the top and 20 px inside the bottom. Otherwise
        // it is drawn at the screen centre.
        if (this.game.player.posX - this.game.cameraX - 15 >= 20 && this.game.player.posX - this.game.cameraX - 15 <= this.game.screenWidth - 20
                && this.game.player.posY - this.game.cameraY - 80 >= -5 && this.game.player.posY - this.game.cameraY - 80 <= this.game.screenHeight - 20) {
            this.drawIconAt(marker, this.game.player.posX - this.game.cameraX - 15, this.game.player.posY - this.game.cameraY - 80);
        } else {
            this.drawIconAt(marker, this.game.screenWidth >> 1, this.game.screenHeight >> 1);
        }
    }
    
    private void drawIconAt(int marker, int x, int y) {
        if (marker < 0) {
            return;
        }
        // Frame 0 shows for 5 ticks of every 6 and frame 1 for one tick.
        if (this.game.tick % 6 < 5) {
            this.game.drawAnimation(this.game.graphics, this.game.markerAnimations[marker], 0, x, y);
        } else {
            this.game.drawAnimation(this.game.graphics, this.game.markerAnimations[marker], 1, x, y);
        }
    }
    
    private void drawGauge(Unit unit, int index, boolean isFocus, int xPos, int yPos) {
        int fillWidth;
        this.game.drawImage(this.game.slotImage, xPos, this.game.gaugeY[index], 0);
        if (this.game.portraitAnimations[unit.layer] != -1) {
            this.game.drawAnimation(this.game.graphics, this.game.portraitAnimations[unit.layer], 0, xPos, this.game.gaugeY[index]);
        }
        
        // A zero maximum is raised to 1 in the unit itself, so the scaling below cannot divide by
        // zero.
        if (unit.hp[0] == 0) {
            unit.hp[0] = 1;
        }
        
        if (isFocus) {
            // The wide gauge scales health to 112 px and the narrow one to 37 px: 50 of 200 gives
            // 28 or 9 px.
            fillWidth = unit.hp[1] * 112 / unit.hp[0];
            for (int i = 0; i < 7; i++) {
                this.game.drawImage(this.game.gaugeSegmentImage, xPos + 20 + (i << 4), this.game.gaugeY[index] + 9, 0);
            }
            this.game.drawClip(0, 0, 5, 7, xPos + 20 - 3, this.game.gaugeY[index] + 10 - 3, this.game.hpBarFrameImage);
            for (int i = 0; i < 3; i++) {
                this.game.drawClip(5, 0, 25, 7, xPos + 20 + 2 + i * 25, this.game.gaugeY[index] + 10 - 3, this.game.hpBarFrameImage);
            }
            this.game.drawClip(5, 0, 38, 7, xPos + 20 + 112 - 38, this.game.gaugeY[index] + 10 - 3, this.game.hpBarFrameImage);
        } else {
            fillWidth = unit.hp[1] * 37 / unit.hp[0];
            for (int i = 0; i < 3; i++) {
                this.game.drawImage(this.game.gaugeSegmentImage, xPos + 20 - 10 + (i << 4), this.game.gaugeY[index] + 9, 0);
            }
            this.game.drawImage(this.game.hpBarFrameImage, xPos + 20 - 3, this.game.gaugeY[index] + 10 - 3, 0);
        }

        this.game.setColor(14293504);
        this.game.fillRect(xPos + 20, this.game.gaugeY[index] + 10, fillWidth, 3);
        
        // Thanh rơi xuống rồi nảy quanh vị trí y = 7
        if (this.game.gaugeBounce[index] == -1) {
            // The gauge drops in from above and settles on y = 7. While bounce is -1 it falls: y
            // grows by the velocity and the velocity shrinks by 2 each frame. From the rearmed
            // state (y -26, velocity 20) y reads -26, -6, 12. The first frame with y past 7 stores
            // the overshoot, here 12 - 7 = 5, as the bounce amplitude.
            if (this.game.gaugeY[index] > 7) {
                this.game.gaugeBounce[index] = this.game.gaugeY[index] - 7;
            } else {
                this.game.gaugeY[index] += this.game.gaugeVelocity[index];
                this.game.gaugeVelocity[index] -= 2;
            }
        } else if (this.game.gaugeBounce[index] != 0) {
            // Each frame the amplitude flips sign and moves one step toward zero. An overshoot of
            // 5 gives offsets -4, 3, -2, 1, 0, so y reads 3, 10, 5, 8, 7. At 0 neither branch
            // runs, and the gauge stays put until bounce is set to -1 again. Movement is applied
            // after the draw above, so it shows on the next frame.
            if (this.game.gaugeBounce[index] > 0) {
                this.game.gaugeBounce[index] = -this.game.gaugeBounce[index];
                this.game.gaugeBounce[index]++;
            } else if (this.game.gaugeBounce[index] < 0) {
                this.game.gaugeBounce[index] = -this.game.gaugeBounce[index];
                this.game.gaugeBounce[index]--;
            }
            this.game.gaugeY[index] = 7 + this.game.gaugeBounce[index];
        }
    }
    
    private void drawTerrain(Graphics graphics) {
        if (this.game.backgroundVisible) {
            graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            int backgroundWidth = this.game.backgroundImage.getWidth();
            // The image is tiled across the screen plus two extra copies. That keeps the width
            // covered when backgroundX is not a multiple of the image width. A 240 px screen with
            // a 100 px image takes 4 copies.
            for (int i = 0; i < this.game.screenWidth / backgroundWidth + 2; i++) {
                graphics.drawImage(this.game.backgroundImage, this.game.backgroundX + i * backgroundWidth, 0, 20);
            }
        }
        for (int i = 0; i < this.game.layerCount; i++) {
            for (int row = this.game.firstRow; row < this.game.lastRow; row++) {
                for (int column = this.game.firstColumn; column < this.game.lastColumn; column++) {
                    int offX = -this.game.cameraX;
                    int offY = -this.game.cameraY;
                    short s = this.game.tileLayers[i][row * this.game.mapWidth + column];
                    // Overlay objects are drawn all at once when the walk reaches the first cell
                    // of layer 2, so they sit under everything else on that layer. Negative
                    // entries are empty slots. Each object is culled against the camera rectangle.
                    if (i == 2 && row == this.game.firstRow && column == this.game.firstColumn && this.game.overlayObjects != null) {
                        for (int i2 = 0; i2 < this.game.overlayObjects.length; i2++) {
                            short s2;
                            if ((s2 = (short)this.game.overlayObjects[i2]) >= 0) {
                                short f = this.game.mapObjects[s2].boundsX;
                                short g = this.game.mapObjects[s2].boundsY;
                                short d = this.game.mapObjects[s2].boundsWidth;
                                short e = this.game.mapObjects[s2].boundsHeight;
                                if (f <= this.game.cameraX + this.game.screenWidth && f + d >= this.game.cameraX && g <= this.game.cameraY + this.game.screenHeight && g + e >= this.game.cameraY && this.game.mapObjects[s2].visible) {
                                    this.game.drawSprite(graphics, this.game.mapObjects[s2].spriteId, this.game.mapObjects[s2].drawX + offX, this.game.mapObjects[s2].drawY + offY);
                                }
                            }
                        }
                    }
                    boolean unitLayer;
                    // Units and effects are drawn per cell while walking layer 2, so they overlap
                    // tiles in row-then-column order.
                    if (unitLayer = i == 2) {
                        this.drawUnitsAt(row, column, offX, offY);
                        this.drawEffectsAt(row, column, offX, offY);
                    }
                    // The player is drawn on its own layer at its tile cell, and only while alive.
                    // The aura is raised 55 px plus the animation's own offsets and height.
                    if (i == this.game.player.layer && row == this.game.player.tileRow && column == this.game.player.tileColumn && this.game.player.alive) {
                        this.game.player.draw(offX, offY);
                        short aura;
                        if ((aura = this.game.player.auraAnimation) > 0) {
                            this.game.drawAnimation(graphics, aura, this.game.tick % this.game.animations.frames[aura].length, this.game.player.posX + offX + this.game.animations.offsetsX[aura], this.game.player.posY + offY + 2 + this.game.animations.offsetsY[aura] - 55 - this.game.animations.heights[aura]);
                        }
                    }
                    // During a cutscene, map objects are left out; the background, units, effects
                    // and player still draw.
                    if (!this.game.inCutscene) {
                        // Tiles listed as overlay objects were already drawn at the start of layer
                        // 2. They are skipped here so they are not drawn twice.
                        if (unitLayer && this.game.overlayObjects != null) {
                            boolean alreadyDrawn = false;
                            for (int i3 = 0; i3 < this.game.overlayObjects.length; i3++) {
                                if (s == this.game.overlayObjects[i3]) {
                                    alreadyDrawn = true;
                                    break;
                                }
                            }
                            if (alreadyDrawn) {
                                continue;
                            }
                        }
                        // Tile values index mapObjects, and a negative value is an empty cell.
                        if (s < 0) {
                            continue;
                        }
                        short f = this.game.mapObjects[s].boundsX;
                        short g = this.game.mapObjects[s].boundsY;
                        short d = this.game.mapObjects[s].boundsWidth;
                        short e = this.game.mapObjects[s].boundsHeight;
                        // Objects whose bounds miss the visible rectangle are skipped; touching an
                        // edge still counts as visible.
                        if (f > this.game.cameraX + this.game.screenWidth || f + d < this.game.cameraX || g > this.game.cameraY + this.game.screenHeight || g + e < this.game.cameraY) {
                            continue;
                        }
                        if (this.game.mapObjects[s].visible) {
                            this.game.drawSprite(graphics, this.game.mapObjects[s].spriteId, this.game.mapObjects[s].drawX + offX, this.game.mapObjects[s].drawY + offY);
                            short animationId;
                            if ((animationId = this.game.mapObjects[s].animationId) > 0) {
                                this.game.drawAnimation(graphics, animationId, this.game.tick % this.game.animations.frames[animationId].length, f + d / 2 + offX + this.game.animations.offsetsX[animationId], g + offY + 2 + this.game.animations.offsetsY[animationId] - this.game.animations.heights[animationId]);
                            }
                        }
                    }
                }
            }
        }
    }
    
    private void drawEffectsAt(int row, int column, int offX, int offY) {
        for (int i2 = 0; i2 < this.game.player.effects.size(); i2++) {
            Effect effect;
            // The first argument is matched against tileRow and the second against tileColumn. A
            // player effect with state -100 is drawn at its own cell. A player effect in the same
            // tileRow with tileColumn past lastColumn - 1 is drawn when the second argument equals
            // lastColumn - 1. Likewise, one in the same tileColumn with tileRow past lastRow - 1
            // is drawn when the first argument equals lastRow - 1. These two edge cases ignore
            // state.
            if ((effect = this.game.player.effects.elementAt(i2)).state == -100 && row == effect.tileRow && column == effect.tileColumn || effect.tileRow == row && effect.tileColumn > this.game.lastColumn - 1 && column == this.game.lastColumn - 1 || effect.tileColumn == column && effect.tileRow > this.game.lastRow - 1 && row == this.game.lastRow - 1) {
                this.game.drawAnimation(this.game.graphics, effect.animationId, effect.frame, effect.x + offX, effect.y + offY);
            }
        }
        if (this.game.units == null) {
            return;
        }
        for (int i2 = 0; i2 < this.game.units.length; i2++) {
            for (int i3 = 0; i3 < this.game.units[i2].effects.size(); i3++) {
                Effect effect;
                // Unit effects follow only the state -100 rule, with no edge cases.
                if ((effect = this.game.units[i2].effects.elementAt(i3)).state == -100 && row == effect.tileRow && column == effect.tileColumn) {
                    this.game.drawAnimation(this.game.graphics, effect.animationId, effect.frame, effect.x + offX, effect.y + offY);
                }
            }
        }
    }
    
    private void drawUnitsAt(int row, int column, int offX, int offY) {
        if (this.game.units == null) {
            return;
        }
        int unitCount = this.game.units.length;
        for (int index = 0; index < unitCount; index++) {
            // This uses the same convention as drawEffectsAt: the first argument is compared with
            // tileRow. Every unit on the cell is drawn.
            if (row == this.game.units[index].tileRow && column == this.game.units[index].tileColumn) {
                this.game.units[index].draw(offX, offY);
            }
        }
    }
    
    public final void drawMainMenu() {
        if (this.game.menuStyle == 1) {
            int percent = 100;
            int step = 0;
            // Khung menu phóng to dần trong 7 khung hình
            if (this.game.menuAnimationStep < 7) {
                // Each call advances menuAnimationStep once. The box grows through 20, 50, 80, 94,
                // 98, 99 and 100 percent over seven frames, and the text appears only after that.
                if (this.game.menuAnimationStep == (step++)) {
                    percent = 20;
                } else if (this.game.menuAnimationStep == (step++)) {
                    percent = 50;
                } else if (this.game.menuAnimationStep == (step++)) {
                    percent = 80;
                } else if (this.game.menuAnimationStep == (step++)) {
                    percent = 94;
                } else if (this.game.menuAnimationStep == (step++)) {
                    percent = 98;
                } else if (this.game.menuAnimationStep == (step++)) {
                    percent = 99;
                } else if (this.game.menuAnimationStep == (step++)) {
                    percent = 100;
                }
                ++this.game.menuAnimationStep;
            }
            int boxWidth = percent * this.game.menuWidth / 100;
            int boxHeight = percent * this.game.menuHeight / 100;
            // The box stays centred on the menu rectangle. A 200 px wide menu at 20 percent is 40
            // px wide and starts 80 px in from menuX.
            int boxX = this.game.menuX + (this.game.menuWidth >> 1) - (boxWidth >> 1);
            int boxY = this.game.menuY + (this.game.menuHeight >> 1) - (boxHeight >> 1);
            this.game.applyClip(false);
            this.game.setClip(boxX, boxY, boxWidth, boxHeight);
            this.game.setColor(0);
            this.game.fillRect(boxX, boxY, boxWidth, boxHeight);
            if (this.game.menuAnimationStep >= 7) {
                this.game.applyClip(false);
                this.game.setColor(this.game.menuTextColor);
                // Every item uses the first item's x, so the items form a left-aligned column. The
                // other style centres each item separately.
                int textX = this.game.screenWidth - this.game.stringWidth(this.game.menuItems[0]) >> 1;
                for (int i = 0; i < this.game.menuItemCount; ++i) {
                    this.game.drawText(this.game.menuItems[i], textX, this.game.menuTextY + i * (this.game.fontHeight + this.game.lineSpacing), 20);
                }
            }
        } else {
            this.game.setColor(this.game.menuTextColor);
            for (int i = 0; i < this.game.menuItemCount; ++i) {
                int textX = this.game.screenWidth - this.game.stringWidth(this.game.menuItems[i]) >> 1;
                this.game.drawText(this.game.menuItems[i], textX, this.game.menuTextY + i * (this.game.fontHeight + this.game.lineSpacing), 20);
            }
        }
        String s = "Quay lại";
        this.game.drawLabel(s, this.game.screenWidth - this.game.stringWidth(s), this.game.screenHeight - this.game.fontHeight - 2, 16777215, 0);
    }
}

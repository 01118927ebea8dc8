/*
 * Represents one animated actor on the map, built on SpriteAnim's frames and sequences, with a
 * numeric category that picks its behaviour. Category 0 reads input, category 1 is the usual
 * target of attacks, and the other categories run small scripts keyed on direction. The row
 * constructor copies stats from the shared monsterTable and loads the sprite's .png and .act
 * files. Each update syncs the mirrored flag, runs either a per-category script or a numbered
 * state machine (walk, stun, slide, launch, bounce, down, attacks), and then advances the
 * animation. clampFrame decides what follows when a sequence runs past its last frame. A landed
 * hit calls resetState on the attacker and takeHit on the target; paint draws the shadow, health
 * bar, afterimages and sprite, and also steps the monster along its waypoints.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Position lives in SpriteAnim's extentX/extentY, which map code and hit tests use, and
 * drawX/drawY, which most moves change by the same amount. Both pairs must be moved together to
 * keep them in step.
 */
public final class Monster extends SpriteAnim
{

    /**
     * Gives the same defaults as the row constructor but reads no table row and loads no sprite
     * data.
     */
    public Monster()
    {
        trailPoints = new Vector();
        waypoints = new Vector();
        tagId = -1;
        prevAnim = -1;
        frameWidth = 16;
        frameHeight = 16;
        behaviourPeriod = 20;
        shadowWidth = 10;
        shadowHeight = 6;
        // A nextCategory of -1 means clampFrame never switches this monster to another category at
        // a sequence end.
        nextCategory = -1;
        // paint draws nothing while active is false. clampFrame clears it once a category 6 or 7
        // death sequence has finished.
        active = true;
        reach = 20;
        pauseFrames = 0;
        hitPauseFrames = 0;
        stunFrames = 0;
        hurtTimer = 0;
        // These are the default slide length for state 3 (duration), the rising updates of a
        // launch in state 4 (jumpFrames) and the updates spent lying down in state 6
        // (deathFrames). takeHit and the launch setups overwrite them.
        duration = 5;
        jumpFrames = 2;
        deathFrames = 5;
        trailing = false;
        trailTimer = 0;
    }

    /**
     * row selects a line of monsterTable, and its numeric columns 0 to 5 and 8 to 10 fill the
     * stats. If any step throws, the exception is only printed and the rest of the block is
     * skipped, so later fields keep the defaults set above.
     */
    public Monster(int row)
    {
        trailPoints = new Vector();
        waypoints = new Vector();
        tagId = -1;
        prevAnim = -1;
        frameWidth = 16;
        frameHeight = 16;
        behaviourPeriod = 20;
        shadowWidth = 10;
        shadowHeight = 6;
        nextCategory = -1;
        active = true;
        reach = 20;
        pauseFrames = 0;
        hitPauseFrames = 0;
        stunFrames = 0;
        hurtTimer = 0;
        duration = 5;
        jumpFrames = 2;
        deathFrames = 5;
        trailing = false;
        trailTimer = 0;
        try
        {
            // monsterTable is static and must be loaded before this runs; otherwise the exception
            // handler below catches the failure and the monster stays on defaults.
            monsterType = monsterTable.getInt(row, 0);
            category = (byte)monsterTable.getInt(row, 1);
            health = monsterTable.getInt(row, 2);
            power = monsterTable.getInt(row, 3);
            attack = monsterTable.getInt(row, 4);
            defense = monsterTable.getInt(row, 5);
            experience = monsterTable.getInt(row, 8);
            attackType = (byte)monsterTable.getInt(row, 9);
            moveSpeed = (byte)monsterTable.getInt(row, 10);
            // baseSpeed keeps the table speed so that moveSpeed can be restored after a skill
            // changes it (see update for category 0 and the state 8 end in clampFrame).
            baseSpeed = moveSpeed;
            // The three string columns are indexed by monsterType, not by row, as
            // table[column][monsterType].
            typeName = monsterTable.table[0][monsterType];
            spriteName = monsterTable.table[1][monsterType];
            talkScript = monsterTable.table[2][monsterType];
            powerMax = power;
            // maxHealth is the divisor of the health bar in paint, so a table health of 0 would
            // make that division fail for a living category 1 monster.
            maxHealth = health;
            // Only parts[0] is used, as the shared base name of both files. For example, a first
            // part "abc" gives "/abc.png" and "/abc.act".
            String parts[] = Game.wrapText(spriteName, 9999, '|');
            imagePath = (new StringBuffer()).append("/").append(parts[0]).append(".png").toString();
            actionPath = (new StringBuffer()).append("/").append(parts[0]).append(".act").toString();
            load(imagePath, actionPath, 0);
            // Only monsterType below 3 gets critChance 20, which attackNearby rolls against. Every
            // other type keeps 0.
            if(monsterType < 3)
                critChance = 20;
            else
            if(category == 6 || category == 7)
            {
                if(imagePath.equals("/eldi.png"))
                    drawLayer = -1;
            } else
            {
                // These two NPC images of other categories start in state 14, which holds frame 0
                // until the current frame's hit box touches actor 0.
                if(imagePath.equals("/npc3.png"))
                    state = 14;
                if(imagePath.equals("/npc2.png"))
                    state = 14;
            }
            Rect rect;
            // The size of frame 0's box replaces the 16 by 16 default when present. frameHeight
            // later places the critical marker above a target.
            if((rect = getFrameBox(0)) != null)
            {
                frameWidth = rect.width;
                frameHeight = rect.height;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Shifts the monster vertically with no collision or bounds check. 0 subtracts from y, 1 adds
     * to y, and any other direction does nothing.
     */
    public final void nudge(int dir, int distance)
    {
        switch(dir)
        {
        case 0:
            super.extentY -= distance;
            super.drawY -= distance;
            return;

        case 1:
            super.extentY += distance;
            super.drawY += distance;
            return;

        default:
            return;
        }
    }

    /**
     * Moves one step if Game.canMove allows it. Here 0 subtracts from y, 1 adds to y, 2 subtracts
     * from x and 3 adds to x.
     */
    public final void moveIfFree(int dir, int distance)
    {
        // The extent is first clamped to stay distance pixels inside the map. For example, extentX
        // 2 with distance 4 becomes 4. The clamp happens even when the move below is refused, and
        // it does not shift drawX or drawY.
        if(super.extentY - distance < 0)
            super.extentY = distance;
        if(super.extentY + distance > Game.mapPixelHeight)
            super.extentY = Game.mapPixelHeight - distance;
        if(super.extentX - distance < 0)
            super.extentX = distance;
        if(super.extentX + distance > Game.mapPixelWidth)
            super.extentX = Game.mapPixelWidth - distance;
        // Game.canMove is asked about the reverse of dir, not dir itself.
        if(!Game.canMove(this, reverseDirection(dir))) return ;
        switch(dir)
        {
        case 0:
            super.extentY -= distance;
            super.drawY -= distance;
            return;

        case 1:
            super.extentY += distance;
            super.drawY += distance;
            return;

        case 2:
            super.extentX -= distance;
            super.drawX -= distance;
            break;
         case 3:
            super.extentX += distance;
            super.drawX += distance;
            break;
        }
    }

    public final void walkStep(int dir)
    {
        // The step length is the current moveSpeed, so a skill that changes moveSpeed also changes
        // how far waypoint walking moves non-zero monster types.
        moveIfFree(dir, moveSpeed);
    }

    /**
     * Moves by moveSpeed within the screen rectangle, checked on drawX/drawY rather than map size.
     * The numbering differs from moveIfFree: 0 adds to y, 1 subtracts from y, 2 adds to x and 3
     * subtracts from x.
     */
    public final void moveStep(int dir)
    {
        byte speed = moveSpeed;
        int maxY = GameCanvas.screenHeight;
        switch(dir)
        {
        case 0:
            // For example, with a screen height of 208 and speed 4, drawY must be below 204 to
            // move. Otherwise the step is dropped.
            if(super.drawY < maxY - speed)
            {
                super.drawY += speed;
                super.extentY += speed;
                return;
            }
            break;

        case 1:
            if(super.drawY > 0)
            {
                super.drawY -= speed;
                super.extentY -= speed;
                return;
            }
            break;

        case 2:
            if(super.drawX < GameCanvas.screenWidth - speed)
            {
                super.drawX += speed;
                super.extentX += speed;
            }
            break;

        // When drawX is already 0 this case falls into default, which also does nothing.
        case 3:
            if(super.drawX > 0)
            {
                super.drawX -= speed;
                super.extentX -= speed;
                break;
            }
           
        default:
        break;
    }
    }

    /**
     * Tells whether moving distance pixels stays inside the visible span. Directions 0 and 2 test
     * against the far screen edge plus the camera scroll, direction 3 only tests against map x 0,
     * and direction 1 always returns false.
     */
    public final boolean fitsInView(int dir, int distance)
    {
        boolean inView = false;
        switch(dir)
        {
        case 0:
            if(super.extentY + distance < Game.absValue(Game.cameraY) + GameCanvas.screenHeight)
                inView = true;
            break;

        case 2:
            // Game.absValue(Game.cameraX) turns the scroll offset into the map x of the screen's
            // left edge. For example, extentX 300, distance 8 and cameraX -150 on a 176-wide
            // screen give 308 < 326, which is in view.
            if(super.extentX + distance < Game.absValue(Game.cameraX) + GameCanvas.screenWidth)
                inView = true;
            break;

        case 3:
            if(super.extentX - distance > 0)
                inView = true;
            break;
        }
        return inView;
    }

    public final int screenX()
    {
        // Map coordinates plus the camera offset give screen coordinates. For example, extentX 300
        // with cameraX -120 draws at 180.
        return super.extentX + Game.cameraX;
    }

    public final int screenY()
    {
        return super.extentY + Game.cameraY;
    }

    /**
     * Swaps 0 with 1 and 2 with 3. Any other value comes back unchanged.
     */
    public static byte reverseDirection(int dir)
    {
        switch(dir)
        {
        case 0:
            return 1;

        case 1:
            return 0;

        case 2:
            return 3;

        case 3:
            return 2;
        }
        return (byte)dir;
    }

    /**
     * The result is the reverse of direction. Callers in this class ignore it and call this only
     * to set mirrored: direction 2 gives 0, direction 3 gives 1, and 0 or 1 leave it as it was.
     */
    public final byte turnAround()
    {
        switch(direction)
        {
        case 0:
            return 1;

        case 1:
            return 0;

        case 2:
            mirrored = 0;
            return 3;

        case 3:
            mirrored = 1;
            return 2;
        }
        return direction;
    }

    /**
     * Tests whether any frame of the attack sequence, not just the current one, would reach
     * monster. The seq argument is overwritten with 1 + mirrored, and 0 is used instead when that
     * index is out of range.
     */
    private boolean checkAttackHit(int seq, Monster monster, int j)
    {
        if(super.sequences == null)
            return false;
        turnAround();
        if((seq = 1 + mirrored) < 0 || seq >= super.sequences.length)
            seq = 0;
        // The vertical gap between the two extents must be at most 10 pixels. For example, 205
        // against 198 passes and 205 against 190 fails.
        if(Math.abs(super.extentY - monster.extentY) > 10)
            return false;
        boolean hit = false;
        int seqLength = super.sequences[seq].frameIds.length;
        for(int step = 0; step < seqLength; step++)
        {
            int frameId = super.sequences[seq].frameIds[step];
            // Fields that add up to 0 mark a frame with no hit box. A box such as x -5 with width
            // 5 and y 0, height 0 is also skipped by this test.
            if(super.frames[frameId].hitBox.x + super.frames[frameId].hitBox.y + super.frames[frameId].hitBox.width + super.frames[frameId].hitBox.height == 0)
                continue;
            int hitX = super.frames[frameId].hitBox.x + super.extentX + Game.cameraX;
            int hitY = super.frames[frameId].hitBox.y + super.extentY + Game.cameraY;
            short hitW = super.frames[frameId].hitBox.width;
            short hitH = super.frames[frameId].hitBox.height;
            Rect targetBox;
            // Only the target's box gets heightOffset added. The attacker's frame box is placed at
            // its ground position.
            if((targetBox = monster.getCurrentBox()) != null && Game.rectsOverlap(targetBox.x + monster.extentX + Game.cameraX, targetBox.y + monster.extentY + Game.cameraY + monster.heightOffset, targetBox.width, targetBox.height, hitX, hitY, hitW, hitH))
                hit = true;
        }

        return hit;
    }

    /**
     * Tests this monster's current hit box against actor 0 of Game.sprites and applies damage on
     * overlap. It returns true on any overlap, even when the target is already defeated, and false
     * when either box is missing.
     */
    private boolean attackPlayer()
    {
        // currentHitbox is static, so it always holds the box of whichever monster ran an attack
        // test last.
        currentHitbox = getFlippedBox();
        if(currentHitbox != null)
        {
            Monster hero;
            Rect heroBox;
            if((heroBox = (hero = (Monster)Game.sprites.elementAt(0)).getCurrentBox()) != null)
            {
                int hitX = currentHitbox.x + super.extentX + Game.cameraX;
                int hitY = currentHitbox.y + super.extentY + Game.cameraY + heightOffset;
                short hitW = currentHitbox.width;
                short hitH = currentHitbox.height;
                int heroX = heroBox.x + hero.extentX + Game.cameraX;
                int heroY = heroBox.y + hero.extentY + Game.cameraY + hero.heightOffset;
                short heroW = heroBox.width;
                short heroH = heroBox.height;
                if(Game.rectsOverlap(heroX, heroY, heroW, heroH, hitX, hitY, hitW, hitH))
                {
                    if(attackType == 1)
                        Game.randomRange(10, 12);
                    else
                    if(attackType == 2)
                        Game.randomRange(13, 15);
                    else
                    if(attackType == 3)
                        Game.randomRange(7, 9);
                    else
                    if(attackType == 4)
                        Game.randomRange(3, 6);
                    // centerOfOverlap works in screen coordinates, and adding the absolute camera
                    // offset turns the point back into map coordinates for the effect.
                    Game.queueEffect(1, Game.centerOfOverlap(heroX, heroY, heroW, heroH, hitX, hitY, hitW, hitH).x + Math.abs(Game.cameraX), Game.centerOfOverlap(heroX, heroY, heroW, heroH, hitX, hitY, hitW, hitH).y + Math.abs(Game.cameraY), 0, 0, 0);
                    // A hit cuts short the target's afterimage trail and drops the stored points,
                    // so paint starts fresh on the next trail.
                    if(hero.trailing)
                    {
                        hero.trailing = false;
                        hero.trailPoints.removeAllElements();
                    }
                    if(!hero.defeated)
                    {
                        int damage;
                        // Damage is attack minus defense, with at least 1. For example, attack 12
                        // against defense 15 deals 1, and attack 20 against defense 5 deals 15.
                        if((damage = attack - hero.defense) <= 0)
                            damage = 1;
                        hero.health -= damage;
                        Game.hitsTaken++;
                        // The attacker's hitBy fields and pause are reset before the target
                        // reacts. takeHit receives the attacker's state, which resetState leaves
                        // unchanged.
                        resetState();
                        // takeHit puts the target into state 2, so the death setup below must
                        // come after it to override that state.
                        hero.takeHit(mirrored, category, super.frameAt, state);
                        if(hero.health <= 0)
                        {
                            hero.defeated = true;
                            // The death launch uses the same values as the hitReaction-4 setup in
                            // update. The target then follows states 4, 5 and 6 and finally ends
                            // the game.
                            GameMidlet.instance.screen.returnTimer = 0;
                            hero.health = 0;
                            hero.state = 4;
                            if(hero.heightOffset == 0)
                                hero.heightOffset = -10;
                            hero.burstStep = 6;
                            hero.jumpVelocity = 20;
                            hero.jumpCounter = 0;
                            hero.jumpFrames = 5;
                            hero.deathFrames = 5;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Actor 0 is skipped. Every entry of Game.sprites is cast to Monster, so only Monster instances
     * may be stored there.
     */
    private void attackNearby()
    {
        // Without a hit box on the current frame this attack step tests nothing.
        currentHitbox = getFlippedBox();
        if(currentHitbox != null)
        {
            for(int i = 1; i < Game.sprites.size(); i++)
            {
                Monster victim;
                Rect victimBox;
                // Targets must be within 20 pixels vertically, except in states 9, 10 and 16,
                // which reach any row.
                if(Math.abs((victim = (Monster)Game.sprites.elementAt(i)).extentY - super.extentY) <= 20 || state == 9 || state == 16 || state == 10)
                {
                    // While this monster's windupTicks is above 0, it hits nothing.
                    if(windupTicks > 0) continue;
                    // Only category 1 and category 6 actors can be struck here. Other categories
                    // pass through the hit box.
                    if(victim.category == 1 || victim.category == 6)
                        if((victimBox = victim.getCurrentBox()) != null)
                        {
                            int hitX = currentHitbox.x + super.extentX + Game.cameraX;
                            int hitY = currentHitbox.y + super.extentY + Game.cameraY + heightOffset;
                            short hitW = currentHitbox.width;
                            short hitH = currentHitbox.height;
                            int victimX = victimBox.x + victim.extentX + Game.cameraX;
                            int victimY = victimBox.y + victim.extentY + Game.cameraY + victim.heightOffset;
                            short victimW = victimBox.width;
                            short victimH = victimBox.height;
                            if(Game.rectsOverlap(hitX, hitY, hitW, hitH, victimX, victimY, victimW, victimH))
                            {
                                // Category 1 hits feed the combo display. Each hit adds to
                                // hitCount and sets comboTimer to 5, and only the first hit while
                                // comboShown is false starts comboCount at 1.
                                if(victim.category == 1)
                                {
                                    idleCounter = 0;
                                    Game.hitCount++;
                                    Game.comboTimer = 5;
                                    if(!Game.comboShown)
                                    {
                                        Game.comboShown = true;
                                        Game.comboCount = 1;
                                    }
                                    if(victim.trailing)
                                    {
                                        victim.trailing = false;
                                        victim.trailPoints.removeAllElements();
                                    }
                                    // A roll of Game.randomRange(0, 100) below critChance counts as
                                    // a critical, and a value of 20 gives roughly a 1 in 5 chance.
                                    if(Game.randomRange(0, 100) < critChance)
                                    {
                                        Game.critShown = true;
                                        Game.critTimer = 5;
                                        Game.critX = victim.extentX + Game.cameraX;
                                        // The marker sits 30 pixels above the top of the target's
                                        // frame. For example, extentY 200, heightOffset 0,
                                        // frameHeight 40 and cameraY -50 give critY 80.
                                        Game.critY = (victim.extentY + victim.heightOffset - victim.frameHeight - 30) + Game.cameraY;
                                        Game.startShake(4, 5);
                                        Game.flashing = true;
                                        Game.flashTimer = 2;
                                        if(Game.equippedTier == 1)
                                            ;
                                        else
                                        if(Game.equippedTier == 2)
                                            ;
                                        else
                                        if(Game.equippedTier == 3)
                                            ;
                                        else
                                        if(Game.equippedTier == 4);
                                    } else
                                    {
                                        if(Game.equippedTier == 1)
                                            Game.randomRange(10, 12);
                                        else
                                        if(Game.equippedTier == 2)
                                            Game.randomRange(13, 15);
                                        else
                                        if(Game.equippedTier == 3)
                                            Game.randomRange(7, 9);
                                        else
                                        if(Game.equippedTier == 4)
                                            Game.randomRange(3, 6);
                                        // Ordinary hits shake the screen with (2, 2), smaller than
                                        // the (4, 5) shake of a critical.
                                        Game.startShake(2, 2);
                                    }
                                    Game.queueEffect(1, Game.centerOfOverlap(hitX, hitY, hitW, hitH, victimX, victimY, victimW, victimH).x + Math.abs(Game.cameraX), Game.centerOfOverlap(hitX, hitY, hitW, hitH, victimX, victimY, victimW, victimH).y + Math.abs(Game.cameraY), 0, 0, 0);
                                    // A defeated target still shows the hit effect but takes no
                                    // reaction or damage.
                                    if(!victim.defeated)
                                    {
                                        resetState();
                                        victim.takeHit(mirrored, category, super.frameAt, state);
                                        // Game.computeAttack gives the damage, and the target has
                                        // already begun its reaction through takeHit before this.
                                        int dealt = Game.computeAttack(this, victim);
                                        victim.health -= dealt;
                                        // Health is clamped at 0 before killSprite is called.
                                        if(victim.health < 0)
                                            victim.health = 0;
                                        // Each hit adds 5 rage unless this attacker is in state
                                        // 16, which short-circuits before the addition. The meter
                                        // stops at 100; for example, 97 becomes 102 and is set
                                        // back to 100 with rageFull.
                                        if(state != 16 && (Game.rageMeter += 5) >= 100)
                                        {
                                            Game.rageMeter = 100;
                                            Game.rageFull = true;
                                        }
                                        if(victim.health <= 0)
                                            GameMidlet.instance.screen.killSprite(victim);
                                    }
                                } else
                                if(victim.category == 6)
                                {
                                    // Category-6 targets take a flat 20 damage. The hurtTimer of
                                    // 5 drives their 0, 2, 0, 2, 0 flicker in update.
                                    victim.health -= 20;
                                    // hitByCategory is set on the target after resetState, which
                                    // cleared only the attacker's fields. update reads it to start
                                    // the flicker.
                                    resetState();
                                    victim.hitByCategory = category;
                                    victim.hurtTimer = 5;
                                }
                            }
                        }
                }
            }

        }
    }

    /**
     * Runs one frame of this monster. It syncs mirrored, runs the category 0 input check, and then
     * either the per-category script (categories other than 0 and 1) or the state switch (0 and
     * 1), and it always ends with advance.
     */
    public final void update()
    {
        // The returned value is unused. The call only keeps mirrored in line with a sideways
        // direction before boxes are flipped below.
        turnAround();
        if(category == 0)
        {
            // A held key or driftTicks moves the hero into walking only from states 0 and 1.
            // Releasing the key in state 1 restores baseSpeed, except for monsterType 1 and 2.
            if(Game.isAnyInputActive() || driftTicks > 0)
            {
                if(state < 2)
                    state = 1;
            } else
            if(state == 1 && monsterType != 1 && monsterType != 2)
            {
                Game.skillActive = false;
                moveSpeed = baseSpeed;
                state = 0;
            }
        }
        if(category != 0 && category != 1) // neither the hero nor a regular enemy
        {
            // Category 8 does no work here and only advances its animation. clampFrame returns it
            // to state 0 at each sequence end.
            if(category == 8) {
            } else
            if(category == 9)
            {
                // Category 9 plays the sequence numbered by its direction, strikes actor 0 on
                // every update and shakes the screen while its frame has a hit box. clampFrame
                // marks it dead when the sequence ends.
                setSequence(direction);
                attackPlayer();
                if(getFlippedBox() != null)
                    Game.startShake(4, 4);
            } else
            if(category == 10)
            {
                setSequence(direction);
                // Category 10 drifts by driftX and driftY on every update, on top of the same
                // strike and shake as category 9.
                super.extentX += driftX;
                super.drawX += driftX;
                super.drawY += driftY;
                super.extentY += driftY;
                attackPlayer();
                if(getFlippedBox() != null)
                    Game.startShake(4, 4);
                // When lifeTimer runs out, the monster switches to direction 2, and clampFrame
                // marks it dead at the end of that sequence.
                if(lifeTimer > 0)
                {
                    lifeTimer--;
                    if(lifeTimer <= 0)
                    {
                        direction = 2;
                        super.frameAt = 0;
                    }
                }
            } else
            {
                // For the remaining categories direction doubles as the sequence number. Only
                // categories 6 and 7 script further, and only until they enter sequence 2, which
                // clampFrame finishes by marking them dead.
                setSequence(direction);
                if((category == 6 || category == 7) && direction != 2)
                {
                    if(health <= 0)
                    {
                        direction = 2;
                        frameAt = 0;
                    } else
                    {
                        if(hitByCategory != -1)
                        {
                            // Starting from hurtTimer 5 this gives jitter 0, 2, 0, 2, 0 over five
                            // updates, and then the hit marker is cleared.
                            if(hurtTimer % 2 == 0)
                                jitterX = 2;
                            else
                                jitterX = 0;
                            hurtTimer--;
                            if(hurtTimer <= 0)
                            {
                                jitterX = 0;
                                hitByCategory = -1;
                            }
                        }
                        Monster player = (Monster)Game.sprites.elementAt(0);
                        // Only sequence 1 can strike. In any other direction currentHitbox is null
                        // and the overlap test is skipped.
                        currentHitbox = direction == 1 ? getFlippedBox() : null;
                        if(currentHitbox != null)
                        {
                            int hitX = currentHitbox.x + extentX + Game.cameraX;
                            int hitY = currentHitbox.y + extentY + Game.cameraY + heightOffset;
                            short hitW = currentHitbox.width;
                            short hitH = currentHitbox.height;
                            Rect playerBox;
                            if((playerBox = player.getCurrentBox()) != null)
                            {
                                int playerX = playerBox.x + player.extentX + Game.cameraX;
                                int playerY = playerBox.y + player.extentY + Game.cameraY + player.heightOffset;
                                short playerW = playerBox.width;
                                short playerH = playerBox.height;
                                // This image tests against actor 0's shadow rectangle at its
                                // ground position instead of its frame box, so a target raised by
                                // heightOffset is still hit.
                                if(imagePath.equals("/eldi.png"))
                                {
                                    playerX = player.extentX + Game.cameraX;
                                    playerY = player.extentY + Game.cameraY;
                                    playerW = player.shadowWidth;
                                    playerH = player.shadowHeight;
                                }
                                if(Game.rectsOverlap(playerX, playerY, playerW, playerH, hitX, hitY, hitW, hitH))
                                {
                                    // pendingAttack keeps this monster's attackType on the target,
                                    // but only type 1 makes the target react here.
                                    player.pendingAttack = attackType;
                                    if(player.pendingAttack == 1)
                                    {
                                        resetState();
                                        byte side = 0;
                                        // side becomes the attacker-mirrored argument. A monster
                                        // to the right gives 1, which makes pushDirection 3 and
                                        // moves the target toward smaller x, away from the
                                        // monster.
                                        if(extentX > player.extentX)
                                            side = 1;
                                        player.takeHit(side, category, frameAt, state);
                                    }
                                }
                            }
                        }
                        // Category 6 idles in direction 0 until checkAttackHit finds that its
                        // attack could reach actor 0, then starts a wait of 10. Category 7
                        // switches to the attack sequence on every update.
                        if(category == 6)
                        {
                            if(checkAttackHit(1, player, 1) && waitCounter == 0 && direction == 0)
                                waitTimer = 10;
                        } else
                        {
                            direction = 1;
                        }
                        // With waitTimer 10 the counter reaches 11 on the eleventh update,
                        // counting the one that started the wait, and that update switches to
                        // direction 1 with both counters cleared.
                        if(waitTimer != 0)
                            waitCounter++;
                        if(waitCounter > waitTimer)
                        {
                            waitCounter = 0;
                            waitTimer = 0;
                            direction = 1;
                            setSequence(direction);
                            active = true;
                        }
                    }
                }
            }
        } else
        {
            switch(state)
            {
            case 0:
                setSequence(0);
                break;

            case 1:
                setSequence(1);
                // While walking, the last position is saved on every update.
                prevX = super.extentX;
                prevY = super.extentY;
                break;

            case 2:
                // In the air the current sequence keeps playing instead of the stun pose.
                if(heightOffset == 0)
                    setSequence(2);
                if(hitByState != 16)
                {
                    if(hurtTimer % 2 == 0)
                        jitterX = 2;
                    else
                        jitterX = 0;
                }
                // hurtTimer is incremented after this test. With stunFrames 3 the stun holds
                // through hurtTimer 0..3, and the monster leaves on the 5th update. With
                // stunFrames 0 it leaves on the 2nd. Being in the air ends the stun at once.
                if(hurtTimer > stunFrames || heightOffset != 0)
                {
                    jitterX = 0;
                    frameAt = 0;
                    // hitReaction came from takeHit: 3 slides, 4 launches and 0 falls to the
                    // default branch. A state of 0 still gets the burstStep values below.
                    state =hitReaction;
                    switch(state)
                    {
                    // A launch starts at least 10 pixels up and rises for jumpFrames updates while
                    // the velocity halves. The attacker's state picks stronger launches for states
                    // 16, 9 and 10.
                    case 4:
                        setSequence(4);
                        if(heightOffset == 0)
                            heightOffset = -10;
                        burstStep = 6;
                        jumpVelocity = 20;
                        jumpCounter = 0;
                        jumpFrames = 5;
                        deathFrames = 5;
                        if(hitByState == 16)
                        {
                            burstStep = 6;
                            jumpVelocity = 25;
                            jumpFrames = 8;
                        }
                        if(hitByState == 9)
                        {
                            burstStep = 7;
                            jumpVelocity = 32;
                        }
                        if(hitByState == 10)
                        {
                            burstStep = 8;
                            jumpVelocity = 28;
                            jumpFrames = 7;
                        }
                        break;

                    default:
                        setSequence(2);
                        // burstStep is used as the slide distance. State 3 halves it on every
                        // update, so 5 moves 2, then 1, then stops.
                        burstStep = 5;
                        if(hitByState == 16)
                            burstStep = 10;
                        if(state == 3)
                        {
                            // A slide after a combo hit uses a smaller burst that depends on the
                            // combo step: 2 at step 0 and 4 at steps 1 to 3, replacing the 10
                            // given for state 16.
                            switch(Game.attackStage)
                            {
                            case 0:
                                burstStep = 2;
                                break;

                            case 1:
                                burstStep = 4;
                                break;

                            case 2:
                                burstStep = 4;
                                break;

                            case 3:
                                burstStep = 4;
                                break;
                            }
                        }
                        break;
                    }
                }
                hurtTimer++;
                break;

            case 3:
                setSequence(2);
                // The move happens before the halving, so a burstStep of 5 gives steps of 5, 2 and
                // 1, 8 pixels in all. The monster then rests until elapsed reaches duration.
                moveInDirection(pushDirection);
                // The slide ends after duration updates, counted by elapsed from 0. takeHit
                // sets both.
                if(burstStep > 0)
                    burstStep /= 2;
                elapsed++;
                if(elapsed >= duration)
                    state = 0;
                break;

            // Rising, then falling. With the defaults (start -10, velocity 20, 5 rising updates),
            // heightOffset goes -30, -40, -45, -47, -48, then -47, -45, -41, -33, -17 and +15,
            // which is clamped to 0 and moves to the bounce.
            case 4:
            {
                if(jumpCounter < jumpFrames)
                {
                    setSequence(4);
                    heightOffset -= jumpVelocity;
                    if(jumpVelocity > 1)
                        jumpVelocity /= 2;
                } else
                {
                    setSequence(5);
                    heightOffset += jumpVelocity;
                    jumpVelocity <<= 1;
                }
                jumpCounter++;
                if(heightOffset >= 0)
                {
                    heightOffset = 0;
                    jumpPhase = 0;
                    jumpVelocity = 4;
                    state = 5;
                }
                moveInDirection(pushDirection);
                break;
            }

            // A small bounce: starting at velocity 4, heightOffset goes -4, -6, -5, -3 and then
            // +1, which is clamped to 0 after five updates and moves to lying down.
            case 5:
            {
                if(jumpPhase < 2)
                {
                    setSequence(4);
                    heightOffset -= jumpVelocity;
                    if(jumpVelocity > 1)
                        jumpVelocity /= 2;
                } else
                {
                    setSequence(5);
                    heightOffset += jumpVelocity;
                    jumpVelocity <<= 1;
                }
                if(heightOffset >= 0)
                {
                    heightOffset = 0;
                    state = 6;
                }
                jumpPhase++;
                moveInDirection(pushDirection);
                break;
            }

            case 6:
            {
                setSequence(6);
                deathTick++;
                // After deathFrames updates a defeated category 0 actor allows the return to town,
                // and any other defeated monster is marked dead. A monster that is not defeated
                // gets back up into state 0.
                if(deathTick >= deathFrames)
                {
                    deathTick = 0;
                    if(defeated)
                    {
                        if(category == 0)
                            Game.canReturnToTown = true;
                        else
                            dead = true;
                    } else
                    {
                        state = 0;
                    }
                }
                break;
            }

            case 7:
                if(category == 0)
                {
                    // Combo step n plays sequence 7 + n. Step 3 lunges once on frame 1, and steps
                    // 0 to 2 lunge on frames 1 and 2 with a halving burst.
                    setSequence(7 + Game.attackStage);
                    switch(Game.attackStage)
                    {
                    case 3:
                        if(super.frameAt == 1)
                        {
                            Game.startShake(5, 2);
                            // mirrored (0 or 1) is passed as a direction. For monsterType below 3,
                            // moveInDirection turns 0 and 1 into sideways moves. Other types do
                            // not move from this call.
                            moveInDirection(mirrored);
                        }
                        break;

                    case 0:
                    case 1:
                    case 2:
                        if(super.frameAt >= 1 && super.frameAt <= 2)
                        {
                            moveInDirection(mirrored);
                            if(burstStep > 1)
                                burstStep /= 2;
                        }
                        break;
                    }
                   // The hit test runs on every update of the attack, not only on frames that
                   // move.
                   attackNearby();
                } else
                {
                    setSequence(7);
                    attackPlayer();
                }
                break;

            case 8:
                // subState 0 starts the dash on frame 2 with a burst of 50 and a new trail. If
                // frame 2 lasts one update, the halving moves 50, 25, 12, 6, 3 and 1, which is 97
                // pixels.
                if(subState == 0)
                {
                    setSequence(7);
                    if(super.frameAt == 2)
                    {
                        burstStep = 50;
                        trailing = true;
                        trailPoints.removeAllElements();
                    }
                } else
                if(subState == 1)
                {
                    // subState 1 plays sequence 18 and sets a burst of 30 on frame 3.
                    setSequence(18);
                    if(super.frameAt == 3)
                        burstStep = 30;
                }
                moveInDirection(direction);
                if(burstStep > 0)
                    burstStep /= 2;
                attackNearby();
                break;

            case 9:
            {
                // Charging: sequence 22 + mirrored plays until clampFrame sets chargeState 2.
                // Sequence 36 then shakes the screen for 21 updates before chargeState 3 lets the
                // next sequence end return to state 0.
                if(Game.chargeState < 2)
                    setSequence(mirrored + 22);
                if(Game.chargeState == 2)
                {
                    Game.startShake(4, 3);
                    setSequence(36);
                    if(++Game.chargeTicks > 20)
                    {
                        Game.chargeTicks = 0;
                        Game.chargeState = 3;
                    }
                }
                if(category == 0)
                    attackNearby();
                break;
            }

            case 10:
                // Sequence 26 pushes forward on frame 10 with a burst of 20 and on frame 16 with
                // 40, where the trail also stops. Halving stops at 1, so the monster keeps
                // creeping 1 pixel per update.
                setSequence(26);
                if(super.frameAt == 10)
                    burstStep = 20;
                if(super.frameAt == 16)
                {
                    burstStep = 40;
                    trailing = false;
                }
                moveInDirection(mirrored);
                if(burstStep > 1)
                    burstStep /= 2;
                attackNearby();
                break;

            case 14:
            {
                setSequence(7);
                // Until reachedTarget is set the frame is forced back to 0. Once the current
                // frame's hit box touches actor 0 the flag stays set and the sequence plays on.
                if(!reachedTarget)
                {
                    currentHitbox = getFlippedBox();
                    frameAt = 0;
                    if(currentHitbox != null)
                    {
                        int hitX = currentHitbox.x + extentX + Game.cameraX;
                        int hitY = currentHitbox.y + extentY + Game.cameraY + heightOffset;
                        short hitW = currentHitbox.width;
                        short hitH = currentHitbox.height;
                        Monster player;
                        Rect playerBox;
                        if((playerBox = (player = (Monster)Game.sprites.elementAt(0)).getCurrentBox()) != null)
                        {
                            int playerX = playerBox.x + player.extentX + Game.cameraX;
                            int playerY = playerBox.y + player.extentY + Game.cameraY + player.heightOffset;
                            short playerW = playerBox.width;
                            short playerH = playerBox.height;
                            if(Game.rectsOverlap(playerX, playerY, playerW, playerH, hitX, hitY, hitW, hitH))
                                reachedTarget = true;
                        }
                    }
                }
                break;
            }

            case 17:
            {
                setSequence(7);
                // While windupTicks runs down, the frame is held at 1 or below and the sprite
                // flickers on even ticks. This is a wind-up before the dash.
                if(windupTicks > 0)
                {
                    windupTicks--;
                    if(super.frameAt > 1)
                        super.frameAt--;
                    if(Game.frameCount % 2 == 0)
                        jitterX = 2;
                    else
                        jitterX = 0;
                    if(windupTicks == 0)
                    {
                        trailing = true;
                        trailPoints.removeAllElements();
                        // The dash strength is half the horizontal distance to players[0], stored
                        // in a byte. A distance of 120 gives 60, but a distance of 300 gives 150,
                        // which wraps to -106.
                        burstStep = (byte)(Math.abs(super.extentX - Game.players[0].extentX) / 2);
                    }
                    break;
                }
                // In this class direction 2 adds to x and direction 3 subtracts. burstStep
                // halves after each step, so 60 moves 60, 30, 15, 7, 3, 1.
                if(Game.canMove(this, direction) && fitsInView(direction, burstStep))
                    switch(direction)
                    {
                    case 2:
                    {
                        extentX += burstStep;
                        drawX += burstStep;
                        break;
                    }
                    case 3:
                        extentX -= burstStep;
                        drawX -= burstStep;
                        break;
                }
                if(burstStep > 1)
                    burstStep /= 2;
                // Strikes actor 0 only after the wind-up, since the wind-up branch breaks out
                // above.
                attackPlayer();
                break;
            }
            }
        }
        // Every category and state reaches this. The animation step runs after the state work, so
        // frames set above (such as frameAt 0) take effect before advancing.
        advance();
    }

    /**
     * Makes this monster react to a hit. attackerMirrored is the attacker's mirrored flag: 0
     * gives a push direction (pushDirection) of 2, otherwise 3. The facing is set to the reverse
     * of the push, and states 3 to 5 then move in pushDirection. The other arguments are the
     * attacker's category, frame and state. The method always ends in state 2 (hit stun).
     */
    private void takeHit(byte attackerMirrored, int attackerCategory, int attackerFrame, int attackerState)
    {
        if(attackerMirrored == 0)
            pushDirection = 2;
        else
            pushDirection = 3;
        direction = reverseDirection(pushDirection);
        hitByCategory = attackerCategory;
        hitByFrame = attackerFrame;
        hitByState = attackerState;
        // reaction to the hit: 3 slides back, 4 launches into the air
        int mode = 0;
        byte newMode;
        // A victim already in hitReaction 4, 5 or 6 (in the air or down) is always launched again,
        // whoever hits it.
        switch(hitReaction)
        {
        case 4:
        case 5:
        case 6:
            newMode = 4;
            break;

        default:
            // An attacker in category 0 picks the reaction from its state. Combo steps 2 and 3
            // launch, and earlier steps slide. States 8 to 10 always launch, and state 16 launches
            // from frame 49 on. Any other state leaves mode 0, which just ends the stun.
            if(hitByCategory == 0)
            {
                switch(hitByState)
                {
                case 7:
                    if(Game.attackStage != 2 && Game.attackStage != 3)
                        mode = 3;
                    else
                        mode = 4;
                    break;

                case 8:
                case 9:
                case 10:
                    mode = 4;
                    break;

                case 16:
                    if(hitByFrame > 48)
                        mode = 4;
                    else
                        mode = 3;
                    break;
                }
            } else
            if(hitByCategory == 1)
            {
                // A category 1 attacker launches only from its dash (state 17). Its other attacks
                // give mode 0.
                if(hitByState == 17)
                    mode = 4;
            } else
            if(hitByCategory == 6 || hitByCategory == 7)
            {
                mode = 4;
            } else
            if(hitByCategory == -1)
            {
                mode = 4;
            } else
            {
                // Any other attacker category launches with a 10 in 100 roll of Game.randomRange(0,
                // 100), and otherwise slides the target.
                if(Game.randomRange(0, 100) < 10)
                    mode = 4;
                else
                    mode = 3;
            }
            newMode = (byte)mode;
            break;
        }
        // The reaction is only stored here. State 2 applies it once the stun ends.
        hitReaction = newMode;
        elapsed = 0;
        duration = 5;
        // A hit from state 16 keeps the earlier hurtTimer, stunFrames and hit pause. If hurtTimer
        // has already passed stunFrames, the stun ends on the next update.
        if(hitByState != 16)
        {
            hitPauseTick = 0;
            hitPauseFrames = 2;
            // The stun defaults to 3, and an airborne victim gets 1. With stunFrames 3, state 2
            // holds for four updates and leaves on the fifth.
            stunFrames = 3;
            hurtTimer = 0;
            switch(hitReaction)
            {
            case 4:
            case 5:
            case 6:
                stunFrames = 1;
                break;
            }
            // This runs after the hitReaction switch, so the combo-step values replace the airborne
            // value of 1. Step 0 gives 0 and step 1 gives 1.
            switch(hitByState)
            {
            case 7:
                if(Game.attackStage == 0)
                    stunFrames = 0;
                if(Game.attackStage == 1)
                    stunFrames = 1;
                break;
            }
        }
        state = 2;
    }

    /**
     * Clears the attacker's target info. pauseFrames becomes 2 only for combo step 3, and state
     * 16 keeps its current value.
     */
    private void resetState()
    {
        // These are this monster's own fields, cleared on the attacker after it lands a hit, not
        // on its target.
        hitByCategory = -1;
        hitByFrame = -1;
        // pauseTick restarts at 0 so that the new pauseFrames length is counted from the start.
        pauseTick = 0;
        switch(state)
        {
        case 16:
            return;

        case 17:
            pauseFrames = 1;
            return;

        case 7:
            if(Game.attackStage == 3)
            {
                pauseFrames = 2;
                return;
            } else
            {
                pauseFrames = 1;
                return;
            }

        default:
            pauseFrames = 1;
            return;
        }
    }

    /**
     * Movement for knockback and attacks, driven by burstStep rather than moveSpeed.
     */
    private void moveInDirection(byte dir)
    {
        if(monsterType < 3)
        {
            // Vertical directions become sideways ones from the facing. mirrored 0 turns 0 or 1
            // into 2, and mirrored 1 turns them into 3.
            if((dir == 0 || dir == 1) && mirrored == 0)
                dir = 2;
            if((dir == 0 || dir == 1) && mirrored == 1)
                dir = 3;
            byte savedSpeed = moveSpeed;
            // moveSpeed is swapped for burstStep so that screen.tryMove moves by the burst. It
            // is restored afterwards. Of these types, only monsterType 0 actually moves.
            moveSpeed = burstStep;
            if(monsterType == 0 && Game.canMove(this, dir))
                GameMidlet.instance.screen.tryMove(this, dir, false);
            moveSpeed = savedSpeed;
        } else
        if(burstStep > 0 && Game.canMove(this, dir) && fitsInView(dir, burstStep))
            switch(dir)
            {
            case 2:
                super.extentX += burstStep;
                super.drawX += burstStep;
                break;

            case 3:
                super.extentX -= burstStep;
                super.drawX -= burstStep;
                break;
            }
    }

    /**
     * Handles the end of a sequence: frameAt rewinds to rewindFrame, which is clamped to the
     * last frame. Each category then decides its next state.
     */
    public final void clampFrame()
    {
        // Nothing happens until frameAt runs past the end. The hitReaction reset at the bottom
        // still runs on every call.
        if(super.frameAt >= super.frameCount)
        {
            if(super.rewindFrame >= super.frameCount)
                super.rewindFrame = super.frameCount - 1;
            super.frameAt = super.rewindFrame;
            if(category == 0)
            {
                // For category 0, monsterType 1 and 2 never change state here.
                if(monsterType != 1 && monsterType != 2)
                {
                    switch(state)
                    {
                    case 19:
                        Game.finisherDone = true;
                        state = 0;
                        break;

                    case 9:
                        if(Game.chargeState == 3)
                            state = 0;
                        // When a charge sequence ends, chargeState becomes 2, which starts the
                        // held charge in update. An end with chargeState 3 goes back to idle
                        // first.
                        Game.chargeState = 2;
                        break;

                    case 10:
                        state = 0;
                        break;

                    // State 15 always goes back to 0. On the ground it holds the last frame,
                    // halves the burst and ends the trail. In the air it returns early, so it
                    // skips the nextCategory switch and the hitReaction reset below.
                    case 15:
                        state = 0;
                        if(heightOffset == 0)
                        {
                            super.frameAt = super.frameCount - 1;
                            if(burstStep > 1)
                                burstStep /= 2;
                            if(burstStep <= 1)
                                state = 0;
                            trailing = false;
                            break;
                        }
                        super.frameAt = super.frameCount - 1;
                        return;

                    case 16:
                        state = 0;
                        break;

                    case 7:
                        if(Game.attackStage == 0)
                            super.frameAt = super.frameCount - 1;
                        else
                        if(Game.attackStage == 1)
                            super.frameAt = super.frameCount - 1;
                        else
                        if(Game.attackStage == 2)
                            super.frameAt = super.frameCount - 1;
                        // The combo sequence replays until attackLoopCount reaches attackLoopLimit, and
                        // then the hero returns to idle. Steps 0 to 2 hold their last frame until
                        // then.
                        if(++Game.attackLoopCount >= Game.attackLoopLimit)
                        {
                            Game.attackLoopCount = 0;
                            state = 0;
                        }
                        break;

                    // The dash ends by restoring baseSpeed and clearing subState. trailTimer 6
                    // lets paint keep drawing the afterimages for six more frames.
                    case 8:
                        Game.skillActive = false;
                        moveSpeed = baseSpeed;
                        state = 0;
                        subState = 0;
                        trailing = false;
                        trailTimer = 6;
                        break;
                    }
                }
            } else
            if(category == 1)
            {
                switch(state)
                {
                case 17:
                    state = 0;
                    trailing = false;
                    break;

                // State 20 ends in a high launch (velocity 50, 10 rising updates) facing a random
                // side from Game.randomRange(0, 2).
                case 20:
                    mirrored = (byte)Game.randomRange(0, 2);
                    jumpCounter = 0;
                    burstStep = 6;
                    jumpVelocity = 50;
                    jumpFrames = 10;
                    state = 4;
                    break;
                }
                // Any attack state of 7 or higher still left ends at the sequence end, while the
                // hit reactions in states 2 to 6 run on.
                if(state >= 7)
                    state = 0;
            } else
            if(category == 6 || category == 7)
            {
                // A finished sequence 2 marks category 6 and 7 dead and hides them, holding the
                // last frame. A one-frame sequence 2 skips this.
                if(direction == 2 && super.frameCount > 1)
                {
                    dead = true;
                    active = false;
                    super.frameAt = super.frameCount - 1;
                    return;
                }
                if(imagePath.equals("/elshi.png"))
                {
                    if(direction == 1)
                        dead = true;
                    direction = 0;
                }
                // After an attack, category 6 goes back to idle unless actor 0 is still within
                // reach of checkAttackHit, in which case it attacks again.
                if(category == 6 && direction == 1 && !checkAttackHit(1, (Monster)Game.sprites.elementAt(0), 1))
                    direction = 0;
            } else
            if(category == 8)
            {
                state = 0;
            } else
            if(category == 9)
            {
                dead = true;
                return;
            } else
            if(category == 10)
            {
                state = 0;
                if(direction == 2)
                {
                    dead = true;
                    return;
                }
            } else
            {
                // Any other category loops from frame 0 and ignores rewindFrame.
                super.frameAt = 0;
            }
            // nextCategory is never cleared here, so while it is set, every sequence end reapplies
            // it along with nextDirection.
            if(nextCategory != -1)
            {
                category = nextCategory;
                direction = nextDirection;
            }
        }
        // hitReaction -1 marks no pending reaction whenever the monster is idle, so the next
        // takeHit starts from its default branch.
        if(state == 0)
            hitReaction = -1;
    }

    /**
     * Draws nothing while inactive or before sprite data is loaded. Waypoint movement also happens
     * here, so it only advances on frames where this is called.
     */
    public final void paint(Graphics g)
    {
        if(!active)
            return;
        if(image == null || actionData == null)
            return;

        int sx, sy;
        sx = screenX();
        sy = screenY();

        if (category != 2) 
        {
        g.setColor(0x636363);
        int w;
        // The shadow shrinks as heightOffset goes negative. Java division truncates toward zero,
        // so shadowWidth 10 and heightOffset -48 give width 30 - 6 = 24, and height 6 - 6 = 0 is
        // raised to the minimum of 5.
        if((w = shadowWidth * 3 + heightOffset / 7) <= 3)
            w = 3;
        int h;
        if((h = shadowHeight + heightOffset / 7) <= 5)
            h = 5;
        g.fillArc(sx - shadowWidth, sy - shadowHeight / 2 - 2, w, h, 0, 360);
        }

        if(category == 1 && health > 0) // healthbars
        {
            int barX = sx - 15;   
            int barY = sy - 68;   
            // The bar is 30 pixels at full health. For example, health 45 of maxHealth 60 fills 22
            // pixels. maxHealth must not be 0.
            int filledLength = (health * 30) / maxHealth; // length based on percentage to max health

            g.setColor(0xFF0000);
            g.fillRect(barX, barY, filledLength, 4);

            g.setColor(0x000000);
            g.drawRect(barX - 1, barY - 1, 30, 4);
        }

        // While trailing, or for trailTimer more paints after it ends, each paint records the
        // current position, height and frame.
        if (trailing || trailTimer > 0)
        {
            if(trailTimer > 0) trailTimer--;
            int[] newTrail = { extentX, extentY, heightOffset, currentFrame };
            trailPoints.addElement(newTrail);
            
            if (trailPoints.size() > 0) {
                for (int j = 0; j < trailPoints.size(); j++) {
                    int[] trail = (int[]) trailPoints.elementAt(j);
                    int trailX = trail[0];
                    int trailY = trail[1];
                    int trailHeight = trail[2];
                    int trailFrame = trail[3];
                    
                    // Draw the afterimage
                    if (monsterType != 0) {
                        drawSprite(g,  // graphics
                                    trailX + Game.cameraX, // x
                                    trailY + trailHeight + Game.cameraY, // y
                                    trailFrame, 
                                    image, 0);
                    }
                }
            }
            // Trimming after drawing keeps three stored points, so each paint draws up to four
            // images, counting the one just added.
            if(trailPoints.size() >= 4) trailPoints.removeElementAt(0);
        }

        // heightOffset is negative in the air, so it lifts the sprite above its shadow. jitterX is
        // the hurt shake.
        if(mirrored == 0)
            drawCurrent(g, sx + jitterX, sy + heightOffset);
        else
            drawSprite(g, sx + jitterX, sy + heightOffset, currentFrame, image, 2);

        if(waypoints.size() > 0)
        {
            // waypointIndex must stay below the list size. It is not reset here if the list is
            // replaced with a shorter one.
            int target[] = (int[])waypoints.elementAt(waypointIndex);
            // Waypoints store tile coordinates. For example, tile (5, 3) with 16-pixel tiles
            // targets map point (80, 48).
            int xGoal = target[0] * Game.tileWidth;
            int yGoal = target[1] * Game.tileHeight;
            boolean beforeGoalX = true, pastGoalX = true, beforeGoalY = true, pastGoalY = true;
            if(extentX < xGoal)
            {
                // monsterType 0 uses tryMove numbering, where 2 adds to x. Others use moveIfFree
                // numbering, where 3 adds to x.
                if(monsterType == 0)
                    GameMidlet.instance.screen.tryMove(this, 2, false);
                else
                    walkStep(3);
            } else
            {
               beforeGoalX = false;
            }
                   
            // Each axis can move in both tests on one paint, so a monster may take up to two steps
            // per axis per paint.
            if(extentX - moveSpeed > xGoal)
            {
                if(monsterType == 0)
                    GameMidlet.instance.screen.tryMove(this, 3, false);
                else
                    walkStep(2);
            } else
            {
               pastGoalX = false;
             
            }
                   
            // monsterType 0 uses tryMove's 0 to add to y, and others use walkStep(1).
            if(extentY + moveSpeed < yGoal)
            {
                if(monsterType == 0)
                    GameMidlet.instance.screen.tryMove(this, 0, false);
                else
                    walkStep(1);
            } else
            {
               beforeGoalY = false;
            
            }
                   
            if(extentY - moveSpeed > yGoal)
            {
                if(monsterType == 0)
                    GameMidlet.instance.screen.tryMove(this, 1, false);
                else
                    walkStep(0);
            } else
            {
               pastGoalY = false;
            }
                   
            
            // The goal counts as reached when extentX is between xGoal and xGoal + moveSpeed and
            // extentY is within moveSpeed of yGoal. For example, a goal (80, 48) with speed 4 is
            // reached at (84, 46). The index then wraps back to 0 after the last waypoint.
            if(!beforeGoalX && !pastGoalX && !pastGoalY && !beforeGoalY)
            {
                waypointIndex++;
                if(waypointIndex >= waypoints.size())
                    waypointIndex = 0;
            }
        }   
    }

    /**
     * The current frame's hit box, or null when its fields add up to 0 (no attack). A mirrored
     * monster gets a new box flipped about its x origin.
     */
    final Rect getFlippedBox()
    {
        if(super.frames == null || super.currentFrame < 0 || super.currentFrame >= super.frames.length)
            return null;
        Rect rect = super.frames[super.currentFrame].hitBox;
        if(rect.x + rect.y + rect.width + rect.height == 0)
            return null;
        // The flip mirrors the box about x 0. For example, x 4 and width 10 become x -14, covering
        // -14 to -4. Unmirrored, the frame's own Rect is returned.
        if(mirrored != 0)
            return new Rect(-rect.x - rect.width, rect.y, rect.width, rect.height);
        return rect;
    }

    /**
     * A single static box shared by all monsters. Each attack test overwrites it before reading
     * it.
     */
    private static Rect currentHitbox;
    /**
     * Holds the monster stats and the string columns read by the row constructor.
     */
    static DataTable monsterTable;
    /**
     * Each element is an int[4] of map x, map y, heightOffset and frame number, read back by
     * paint.
     */
    private Vector trailPoints;
    /**
     * Each element is an int array whose first two entries are the tile x and y of a goal.
     */
    Vector waypoints;
    int kind;
    int tagId;
    int monsterType;
    int health;
    int maxHealth;
    int power;
    int powerMax;
    int attack;
    int defense;
    int critChance;
    int expLevel;
    int experience;
    int driftX;
    int driftY;
    int driftTicks;
    int driftDirection;
    int fallHeight;
    int prevAnim;
    int lifeTimer;
    String label;
    int frameWidth;
    int frameHeight;
    int wanderTicks;
    int phaseTicks;
    int idleTick;
    int idleFrames;
    int goalX;
    int goalY;
    int goalDistX;
    int goalDistY;
    int walkDirection;
    int nudgeDirection;
    int behaviourRoll;
    int behaviourId;
    int behaviourTick;
    int behaviourPeriod;
    private byte shadowWidth;
    private byte shadowHeight;
    byte pathX;
    byte pathY;
    /**
     * The reaction stored by takeHit for state 2 to apply: 3 slides, 4 launches and 0 ends the
     * stun; -1 when idle.
     */
    private byte hitReaction;
    /**
     * Numbered behaviour for categories 0 and 1: 0 idle, 1 walk, 2 stun, 3 slide, 4 launch, 5
     * bounce and 6 down, with higher numbers for attacks.
     */
    byte state;
    byte moveSpeed;
    byte baseSpeed;
    private byte attackType;
    /**
     * For categories 0 and 1, the sideways values 2 and 3 set mirrored. The other categories use
     * it as their sequence number.
     */
    byte direction;
    byte nextDirection;
    byte category;
    byte nextCategory;
    boolean dead;
    boolean nonBlocking;
    boolean active;
    private boolean reachedTarget;
    boolean defeated;
    boolean trailing;
    int trailTimer;
    String typeName;
    private String spriteName;
    String imagePath;
    String actionPath;
    String talkScript;
    int idleCounter;
    int savedIdleCounter;
    int repeatCount;
    private int waitTimer;
    private int waitCounter;
    int reach;
    byte subState;
    private byte pendingAttack;
    byte pauseFrames;
    byte pauseTick;
    byte hitPauseFrames;
    byte hitPauseTick;
    private byte stunFrames;
    private byte hurtTimer;
    private byte pushDirection;
    /**
     * The pixel step of slides, launches and dashes, halved as the move plays out. It is a byte,
     * so its largest value is 127.
     */
    byte burstStep;
    private byte duration;
    /**
     * Counts slide updates from 0 up to duration.
     */
    private byte elapsed;
    private int hitByCategory;
    private int hitByState;
    private int hitByFrame;
    int jumpVelocity;
    int jumpFrames;
    int jumpCounter;
    private int jumpPhase;
    /**
     * Zero on the ground and negative in the air. It is added to drawn y and to hit-box y.
     */
    int heightOffset;
    private int jitterX;
    int deathFrames;
    private int deathTick;
    /**
     * Updates left in the state-17 wind-up. While it is positive, attackNearby skips every target.
     */
    int windupTicks;
    String displayName;
    private int waypointIndex;
    /** 0 faces one way, 1 draws the frame mirrored and flips the hit box. */
    byte mirrored;
    /** Layer relative to the hero when drawn: -1, 0 or 1. */
    byte drawLayer;
    int prevX;
    int prevY;
    int approachPhase;
    int wanderLeg;
    int spawnX;
    int spawnY;
    int flagId;
    String flagText;
    int flagValue;
    /** Equipped item id, 0 = none. */
    int equippedId;

}

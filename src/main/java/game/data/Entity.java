/*
 * Holds an integer position and a visibility flag for subclasses. The constructor only rejects
 * negative coordinates. setPosition and move write x and y directly, with no range test.
 */
package game.data;

public abstract class Entity {
   int x = 0;
   int y = 0;
   boolean visible = true;

   // only validates the coordinates, the position itself is not set here
   Entity(int x, int y) {
      this.checkX(x);
      this.checkY(y);
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void move(int dx, int dy) {
      this.x += dx;
      this.y += dy;
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Throws an IllegalArgumentException with no message for any negative value; zero passes.
    */
   final void checkX(int value) {
      if(value < 0) {
         throw new IllegalArgumentException();
      }
   }

   final void checkY(int value) {
      if(value < 0) {
         throw new IllegalArgumentException();
      }
   }
}
